package com.example.gotcha_k3.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SpaceDao_Impl(
  private val __db: RoomDatabase,
) : SpaceDao {
  private val __stringListConverter: StringListConverter = StringListConverter()

  private val __deleteAdapterOfSpaceEntity: EntityDeleteOrUpdateAdapter<SpaceEntity>

  private val __updateAdapterOfSpaceEntity: EntityDeleteOrUpdateAdapter<SpaceEntity>

  private val __upsertAdapterOfSpaceEntity: EntityUpsertAdapter<SpaceEntity>
  init {
    this.__deleteAdapterOfSpaceEntity = object : EntityDeleteOrUpdateAdapter<SpaceEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `spaces` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SpaceEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfSpaceEntity = object : EntityDeleteOrUpdateAdapter<SpaceEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `spaces` SET `id` = ?,`name` = ?,`category` = ?,`tags` = ?,`coverImagePath` = ?,`thumbnailData` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SpaceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindText(4, __stringListConverter.fromList(entity.tags))
        val _tmpCoverImagePath: String? = entity.coverImagePath
        if (_tmpCoverImagePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCoverImagePath)
        }
        val _tmpThumbnailData: ByteArray? = entity.thumbnailData
        if (_tmpThumbnailData == null) {
          statement.bindNull(6)
        } else {
          statement.bindBlob(6, _tmpThumbnailData)
        }
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.id)
      }
    }
    this.__upsertAdapterOfSpaceEntity = EntityUpsertAdapter<SpaceEntity>(object : EntityInsertAdapter<SpaceEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `spaces` (`id`,`name`,`category`,`tags`,`coverImagePath`,`thumbnailData`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SpaceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindText(4, __stringListConverter.fromList(entity.tags))
        val _tmpCoverImagePath: String? = entity.coverImagePath
        if (_tmpCoverImagePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCoverImagePath)
        }
        val _tmpThumbnailData: ByteArray? = entity.thumbnailData
        if (_tmpThumbnailData == null) {
          statement.bindNull(6)
        } else {
          statement.bindBlob(6, _tmpThumbnailData)
        }
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SpaceEntity>() {
      protected override fun createQuery(): String = "UPDATE `spaces` SET `id` = ?,`name` = ?,`category` = ?,`tags` = ?,`coverImagePath` = ?,`thumbnailData` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SpaceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindText(4, __stringListConverter.fromList(entity.tags))
        val _tmpCoverImagePath: String? = entity.coverImagePath
        if (_tmpCoverImagePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCoverImagePath)
        }
        val _tmpThumbnailData: ByteArray? = entity.thumbnailData
        if (_tmpThumbnailData == null) {
          statement.bindNull(6)
        } else {
          statement.bindBlob(6, _tmpThumbnailData)
        }
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.id)
      }
    })
  }

  public override suspend fun upsert(space: SpaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSpaceEntity.upsert(_connection, space)
  }

  public override suspend fun delete(space: SpaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSpaceEntity.handle(_connection, space)
  }

  public override suspend fun update(space: SpaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSpaceEntity.handle(_connection, space)
  }

  public override fun observeSpacesWithCount(): Flow<List<SpaceWithCount>> {
    val _sql: String = """
        |
        |        SELECT spaces.*,
        |            (SELECT COUNT(*) FROM items INNER JOIN pins ON items.pinId = pins.id
        |             WHERE pins.spaceId = spaces.id) AS itemCount
        |        FROM spaces
        |        ORDER BY spaces.createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("items", "pins", "spaces")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _result: MutableList<SpaceWithCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: SpaceWithCount
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpEntity: SpaceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpEntity =
              SpaceEntity(_tmpId,_tmpName,_tmpCategory,_tmpTags,_tmpCoverImagePath,_tmpThumbnailData,_tmpCreatedAt,_tmpUpdatedAt)
          _item = SpaceWithCount(_tmpEntity,_tmpItemCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSpace(id: String): Flow<SpaceEntity?> {
    val _sql: String = "SELECT * FROM spaces WHERE id = ?"
    return createFlow(__db, false, arrayOf("spaces")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SpaceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              SpaceEntity(_tmpId,_tmpName,_tmpCategory,_tmpTags,_tmpCoverImagePath,_tmpThumbnailData,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSpace(id: String): SpaceEntity? {
    val _sql: String = "SELECT * FROM spaces WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SpaceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              SpaceEntity(_tmpId,_tmpName,_tmpCategory,_tmpTags,_tmpCoverImagePath,_tmpThumbnailData,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allSpaces(): List<SpaceEntity> {
    val _sql: String = "SELECT * FROM spaces ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SpaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SpaceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              SpaceEntity(_tmpId,_tmpName,_tmpCategory,_tmpTags,_tmpCoverImagePath,_tmpThumbnailData,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
