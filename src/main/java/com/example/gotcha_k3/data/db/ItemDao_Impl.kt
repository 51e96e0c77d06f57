package com.example.gotcha_k3.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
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
class ItemDao_Impl(
  private val __db: RoomDatabase,
) : ItemDao {
  private val __stringListConverter: StringListConverter = StringListConverter()

  private val __insertAdapterOfItemEntity: EntityInsertAdapter<ItemEntity>

  private val __deleteAdapterOfItemEntity: EntityDeleteOrUpdateAdapter<ItemEntity>

  private val __updateAdapterOfItemEntity: EntityDeleteOrUpdateAdapter<ItemEntity>
  init {
    this.__insertAdapterOfItemEntity = object : EntityInsertAdapter<ItemEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `items` (`id`,`pinId`,`name`,`itemImagePath`,`thumbnailData`,`aiDescription`,`tags`,`notes`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
        statement.bindText(1, entity.id)
        val _tmpPinId: String? = entity.pinId
        if (_tmpPinId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpPinId)
        }
        statement.bindText(3, entity.name)
        val _tmpItemImagePath: String? = entity.itemImagePath
        if (_tmpItemImagePath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpItemImagePath)
        }
        val _tmpThumbnailData: ByteArray? = entity.thumbnailData
        if (_tmpThumbnailData == null) {
          statement.bindNull(5)
        } else {
          statement.bindBlob(5, _tmpThumbnailData)
        }
        statement.bindText(6, entity.aiDescription)
        statement.bindText(7, __stringListConverter.fromList(entity.tags))
        statement.bindText(8, entity.notes)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfItemEntity = object : EntityDeleteOrUpdateAdapter<ItemEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `items` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfItemEntity = object : EntityDeleteOrUpdateAdapter<ItemEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `items` SET `id` = ?,`pinId` = ?,`name` = ?,`itemImagePath` = ?,`thumbnailData` = ?,`aiDescription` = ?,`tags` = ?,`notes` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
        statement.bindText(1, entity.id)
        val _tmpPinId: String? = entity.pinId
        if (_tmpPinId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpPinId)
        }
        statement.bindText(3, entity.name)
        val _tmpItemImagePath: String? = entity.itemImagePath
        if (_tmpItemImagePath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpItemImagePath)
        }
        val _tmpThumbnailData: ByteArray? = entity.thumbnailData
        if (_tmpThumbnailData == null) {
          statement.bindNull(5)
        } else {
          statement.bindBlob(5, _tmpThumbnailData)
        }
        statement.bindText(6, entity.aiDescription)
        statement.bindText(7, __stringListConverter.fromList(entity.tags))
        statement.bindText(8, entity.notes)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindText(11, entity.id)
      }
    }
  }

  public override suspend fun upsert(item: ItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemEntity.insert(_connection, item)
  }

  public override suspend fun delete(item: ItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfItemEntity.handle(_connection, item)
  }

  public override suspend fun update(item: ItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfItemEntity.handle(_connection, item)
  }

  public override fun observeItemsWithSpace(): Flow<List<ItemWithSpace>> {
    val _sql: String = """
        |
        |        SELECT items.*, spaces.name AS spaceName, spaces.id AS spaceId
        |        FROM items
        |        LEFT JOIN pins ON items.pinId = pins.id
        |        LEFT JOIN spaces ON pins.spaceId = spaces.id
        |        ORDER BY items.createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("items", "pins", "spaces")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPinId: Int = getColumnIndexOrThrow(_stmt, "pinId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfItemImagePath: Int = getColumnIndexOrThrow(_stmt, "itemImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfAiDescription: Int = getColumnIndexOrThrow(_stmt, "aiDescription")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSpaceName: Int = getColumnIndexOrThrow(_stmt, "spaceName")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _result: MutableList<ItemWithSpace> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemWithSpace
          val _tmpSpaceName: String?
          if (_stmt.isNull(_columnIndexOfSpaceName)) {
            _tmpSpaceName = null
          } else {
            _tmpSpaceName = _stmt.getText(_columnIndexOfSpaceName)
          }
          val _tmpSpaceId: String?
          if (_stmt.isNull(_columnIndexOfSpaceId)) {
            _tmpSpaceId = null
          } else {
            _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          }
          val _tmpEntity: ItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPinId: String?
          if (_stmt.isNull(_columnIndexOfPinId)) {
            _tmpPinId = null
          } else {
            _tmpPinId = _stmt.getText(_columnIndexOfPinId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpItemImagePath: String?
          if (_stmt.isNull(_columnIndexOfItemImagePath)) {
            _tmpItemImagePath = null
          } else {
            _tmpItemImagePath = _stmt.getText(_columnIndexOfItemImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpAiDescription: String
          _tmpAiDescription = _stmt.getText(_columnIndexOfAiDescription)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpEntity =
              ItemEntity(_tmpId,_tmpPinId,_tmpName,_tmpItemImagePath,_tmpThumbnailData,_tmpAiDescription,_tmpTags,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt)
          _item = ItemWithSpace(_tmpEntity,_tmpSpaceName,_tmpSpaceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeItemsForPin(pinId: String): Flow<List<ItemEntity>> {
    val _sql: String = "SELECT * FROM items WHERE pinId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pinId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPinId: Int = getColumnIndexOrThrow(_stmt, "pinId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfItemImagePath: Int = getColumnIndexOrThrow(_stmt, "itemImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfAiDescription: Int = getColumnIndexOrThrow(_stmt, "aiDescription")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPinId: String?
          if (_stmt.isNull(_columnIndexOfPinId)) {
            _tmpPinId = null
          } else {
            _tmpPinId = _stmt.getText(_columnIndexOfPinId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpItemImagePath: String?
          if (_stmt.isNull(_columnIndexOfItemImagePath)) {
            _tmpItemImagePath = null
          } else {
            _tmpItemImagePath = _stmt.getText(_columnIndexOfItemImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpAiDescription: String
          _tmpAiDescription = _stmt.getText(_columnIndexOfAiDescription)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              ItemEntity(_tmpId,_tmpPinId,_tmpName,_tmpItemImagePath,_tmpThumbnailData,_tmpAiDescription,_tmpTags,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnlinkedItems(): Flow<List<ItemEntity>> {
    val _sql: String = "SELECT * FROM items WHERE pinId IS NULL ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPinId: Int = getColumnIndexOrThrow(_stmt, "pinId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfItemImagePath: Int = getColumnIndexOrThrow(_stmt, "itemImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfAiDescription: Int = getColumnIndexOrThrow(_stmt, "aiDescription")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPinId: String?
          if (_stmt.isNull(_columnIndexOfPinId)) {
            _tmpPinId = null
          } else {
            _tmpPinId = _stmt.getText(_columnIndexOfPinId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpItemImagePath: String?
          if (_stmt.isNull(_columnIndexOfItemImagePath)) {
            _tmpItemImagePath = null
          } else {
            _tmpItemImagePath = _stmt.getText(_columnIndexOfItemImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpAiDescription: String
          _tmpAiDescription = _stmt.getText(_columnIndexOfAiDescription)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              ItemEntity(_tmpId,_tmpPinId,_tmpName,_tmpItemImagePath,_tmpThumbnailData,_tmpAiDescription,_tmpTags,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeItem(id: String): Flow<ItemEntity?> {
    val _sql: String = "SELECT * FROM items WHERE id = ?"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPinId: Int = getColumnIndexOrThrow(_stmt, "pinId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfItemImagePath: Int = getColumnIndexOrThrow(_stmt, "itemImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfAiDescription: Int = getColumnIndexOrThrow(_stmt, "aiDescription")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ItemEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPinId: String?
          if (_stmt.isNull(_columnIndexOfPinId)) {
            _tmpPinId = null
          } else {
            _tmpPinId = _stmt.getText(_columnIndexOfPinId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpItemImagePath: String?
          if (_stmt.isNull(_columnIndexOfItemImagePath)) {
            _tmpItemImagePath = null
          } else {
            _tmpItemImagePath = _stmt.getText(_columnIndexOfItemImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpAiDescription: String
          _tmpAiDescription = _stmt.getText(_columnIndexOfAiDescription)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ItemEntity(_tmpId,_tmpPinId,_tmpName,_tmpItemImagePath,_tmpThumbnailData,_tmpAiDescription,_tmpTags,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getItem(id: String): ItemEntity? {
    val _sql: String = "SELECT * FROM items WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPinId: Int = getColumnIndexOrThrow(_stmt, "pinId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfItemImagePath: Int = getColumnIndexOrThrow(_stmt, "itemImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfAiDescription: Int = getColumnIndexOrThrow(_stmt, "aiDescription")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ItemEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPinId: String?
          if (_stmt.isNull(_columnIndexOfPinId)) {
            _tmpPinId = null
          } else {
            _tmpPinId = _stmt.getText(_columnIndexOfPinId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpItemImagePath: String?
          if (_stmt.isNull(_columnIndexOfItemImagePath)) {
            _tmpItemImagePath = null
          } else {
            _tmpItemImagePath = _stmt.getText(_columnIndexOfItemImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpAiDescription: String
          _tmpAiDescription = _stmt.getText(_columnIndexOfAiDescription)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ItemEntity(_tmpId,_tmpPinId,_tmpName,_tmpItemImagePath,_tmpThumbnailData,_tmpAiDescription,_tmpTags,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allItems(): List<ItemEntity> {
    val _sql: String = "SELECT * FROM items ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPinId: Int = getColumnIndexOrThrow(_stmt, "pinId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfItemImagePath: Int = getColumnIndexOrThrow(_stmt, "itemImagePath")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfAiDescription: Int = getColumnIndexOrThrow(_stmt, "aiDescription")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPinId: String?
          if (_stmt.isNull(_columnIndexOfPinId)) {
            _tmpPinId = null
          } else {
            _tmpPinId = _stmt.getText(_columnIndexOfPinId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpItemImagePath: String?
          if (_stmt.isNull(_columnIndexOfItemImagePath)) {
            _tmpItemImagePath = null
          } else {
            _tmpItemImagePath = _stmt.getText(_columnIndexOfItemImagePath)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpAiDescription: String
          _tmpAiDescription = _stmt.getText(_columnIndexOfAiDescription)
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              ItemEntity(_tmpId,_tmpPinId,_tmpName,_tmpItemImagePath,_tmpThumbnailData,_tmpAiDescription,_tmpTags,_tmpNotes,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assignToPin(
    itemId: String,
    pinId: String?,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE items SET pinId = ?, updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (pinId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, pinId)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
