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
class PinDao_Impl(
  private val __db: RoomDatabase,
) : PinDao {
  private val __deleteAdapterOfPinEntity: EntityDeleteOrUpdateAdapter<PinEntity>

  private val __updateAdapterOfPinEntity: EntityDeleteOrUpdateAdapter<PinEntity>

  private val __upsertAdapterOfPinEntity: EntityUpsertAdapter<PinEntity>
  init {
    this.__deleteAdapterOfPinEntity = object : EntityDeleteOrUpdateAdapter<PinEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `pins` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PinEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfPinEntity = object : EntityDeleteOrUpdateAdapter<PinEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `pins` SET `id` = ?,`spaceId` = ?,`name` = ?,`coordinateX` = ?,`coordinateY` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PinEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.spaceId)
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.coordinateX)
        statement.bindDouble(5, entity.coordinateY)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        statement.bindText(8, entity.id)
      }
    }
    this.__upsertAdapterOfPinEntity = EntityUpsertAdapter<PinEntity>(object : EntityInsertAdapter<PinEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `pins` (`id`,`spaceId`,`name`,`coordinateX`,`coordinateY`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PinEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.spaceId)
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.coordinateX)
        statement.bindDouble(5, entity.coordinateY)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<PinEntity>() {
      protected override fun createQuery(): String = "UPDATE `pins` SET `id` = ?,`spaceId` = ?,`name` = ?,`coordinateX` = ?,`coordinateY` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PinEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.spaceId)
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.coordinateX)
        statement.bindDouble(5, entity.coordinateY)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        statement.bindText(8, entity.id)
      }
    })
  }

  public override suspend fun upsert(pin: PinEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPinEntity.upsert(_connection, pin)
  }

  public override suspend fun delete(pin: PinEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPinEntity.handle(_connection, pin)
  }

  public override suspend fun update(pin: PinEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPinEntity.handle(_connection, pin)
  }

  public override fun observePinsWithMeta(spaceId: String): Flow<List<PinWithMeta>> {
    val _sql: String = """
        |
        |        SELECT pins.*,
        |            (SELECT COUNT(*) FROM items WHERE items.pinId = pins.id) AS itemCount,
        |            (SELECT items.thumbnailData FROM items WHERE items.pinId = pins.id
        |             ORDER BY items.createdAt DESC LIMIT 1) AS latestThumb
        |        FROM pins
        |        WHERE pins.spaceId = ?
        |        ORDER BY pins.createdAt ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("items", "pins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, spaceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoordinateX: Int = getColumnIndexOrThrow(_stmt, "coordinateX")
        val _columnIndexOfCoordinateY: Int = getColumnIndexOrThrow(_stmt, "coordinateY")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfLatestThumb: Int = getColumnIndexOrThrow(_stmt, "latestThumb")
        val _result: MutableList<PinWithMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: PinWithMeta
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpLatestThumb: ByteArray?
          if (_stmt.isNull(_columnIndexOfLatestThumb)) {
            _tmpLatestThumb = null
          } else {
            _tmpLatestThumb = _stmt.getBlob(_columnIndexOfLatestThumb)
          }
          val _tmpEntity: PinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoordinateX: Double
          _tmpCoordinateX = _stmt.getDouble(_columnIndexOfCoordinateX)
          val _tmpCoordinateY: Double
          _tmpCoordinateY = _stmt.getDouble(_columnIndexOfCoordinateY)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpEntity =
              PinEntity(_tmpId,_tmpSpaceId,_tmpName,_tmpCoordinateX,_tmpCoordinateY,_tmpCreatedAt,_tmpUpdatedAt)
          _item = PinWithMeta(_tmpEntity,_tmpItemCount,_tmpLatestThumb)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePin(id: String): Flow<PinEntity?> {
    val _sql: String = "SELECT * FROM pins WHERE id = ?"
    return createFlow(__db, false, arrayOf("pins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoordinateX: Int = getColumnIndexOrThrow(_stmt, "coordinateX")
        val _columnIndexOfCoordinateY: Int = getColumnIndexOrThrow(_stmt, "coordinateY")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PinEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoordinateX: Double
          _tmpCoordinateX = _stmt.getDouble(_columnIndexOfCoordinateX)
          val _tmpCoordinateY: Double
          _tmpCoordinateY = _stmt.getDouble(_columnIndexOfCoordinateY)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PinEntity(_tmpId,_tmpSpaceId,_tmpName,_tmpCoordinateX,_tmpCoordinateY,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePinCount(spaceId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pins WHERE spaceId = ?"
    return createFlow(__db, false, arrayOf("pins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, spaceId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPin(id: String): PinEntity? {
    val _sql: String = "SELECT * FROM pins WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoordinateX: Int = getColumnIndexOrThrow(_stmt, "coordinateX")
        val _columnIndexOfCoordinateY: Int = getColumnIndexOrThrow(_stmt, "coordinateY")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PinEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoordinateX: Double
          _tmpCoordinateX = _stmt.getDouble(_columnIndexOfCoordinateX)
          val _tmpCoordinateY: Double
          _tmpCoordinateY = _stmt.getDouble(_columnIndexOfCoordinateY)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PinEntity(_tmpId,_tmpSpaceId,_tmpName,_tmpCoordinateX,_tmpCoordinateY,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPinsBySpaceId(spaceId: String): List<PinEntity> {
    val _sql: String = "SELECT * FROM pins WHERE spaceId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, spaceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoordinateX: Int = getColumnIndexOrThrow(_stmt, "coordinateX")
        val _columnIndexOfCoordinateY: Int = getColumnIndexOrThrow(_stmt, "coordinateY")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<PinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoordinateX: Double
          _tmpCoordinateX = _stmt.getDouble(_columnIndexOfCoordinateX)
          val _tmpCoordinateY: Double
          _tmpCoordinateY = _stmt.getDouble(_columnIndexOfCoordinateY)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              PinEntity(_tmpId,_tmpSpaceId,_tmpName,_tmpCoordinateX,_tmpCoordinateY,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allPins(): List<PinEntity> {
    val _sql: String = "SELECT * FROM pins ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoordinateX: Int = getColumnIndexOrThrow(_stmt, "coordinateX")
        val _columnIndexOfCoordinateY: Int = getColumnIndexOrThrow(_stmt, "coordinateY")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<PinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoordinateX: Double
          _tmpCoordinateX = _stmt.getDouble(_columnIndexOfCoordinateX)
          val _tmpCoordinateY: Double
          _tmpCoordinateY = _stmt.getDouble(_columnIndexOfCoordinateY)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              PinEntity(_tmpId,_tmpSpaceId,_tmpName,_tmpCoordinateX,_tmpCoordinateY,_tmpCreatedAt,_tmpUpdatedAt)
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
