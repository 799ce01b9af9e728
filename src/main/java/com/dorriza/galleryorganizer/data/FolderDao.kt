/*
 * Room access to the folders, scan scope and trash tables: Flows for live lists and suspend calls
 * for one-off reads and writes.
 */
package com.dorriza.galleryorganizer.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY created DESC")
    fun observeAll(): Flow<List<FolderEntity>>

    /**
     * REPLACE overwrites a row with the same primary key and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(folder: FolderEntity): Long

    @Query("SELECT * FROM scan_scope")
    fun observeScope(): Flow<List<ScanScopeEntity>>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertScope(s: ScanScopeEntity)
    /**
     * enabled is stored as an integer, so 1 selects the enabled scopes.
     */
    @Query("SELECT * FROM scan_scope WHERE enabled = 1")
    suspend fun enabledScopes(): List<ScanScopeEntity>

    @Query("SELECT * FROM trash_items ORDER BY deletedAt DESC")
    fun observeTrash(): Flow<List<TrashEntity>>
    @Insert
    suspend fun addTrash(item: TrashEntity)
    /**
     * Removes every trash row with this mediaId.
     */
    @Query("DELETE FROM trash_items WHERE mediaId = :id")
    suspend fun removeTrash(id: Long)
    @Query("DELETE FROM trash_items")
    suspend fun clearTrash()

    @Query("SELECT COUNT(*) FROM folders")
    suspend fun count(): Int
}
