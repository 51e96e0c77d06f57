package com.example.gotcha_k3.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GotchaDatabase_Impl : GotchaDatabase() {
  private val _spaceDao: Lazy<SpaceDao> = lazy {
    SpaceDao_Impl(this)
  }

  private val _pinDao: Lazy<PinDao> = lazy {
    PinDao_Impl(this)
  }

  private val _itemDao: Lazy<ItemDao> = lazy {
    ItemDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "214664d6b22489f296cb90ffb9165fd9", "0652fa171979de64033f312ced14bbd3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `spaces` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `tags` TEXT NOT NULL, `coverImagePath` TEXT, `thumbnailData` BLOB, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pins` (`id` TEXT NOT NULL, `spaceId` TEXT NOT NULL, `name` TEXT NOT NULL, `coordinateX` REAL NOT NULL, `coordinateY` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`spaceId`) REFERENCES `spaces`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pins_spaceId` ON `pins` (`spaceId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` TEXT NOT NULL, `pinId` TEXT, `name` TEXT NOT NULL, `itemImagePath` TEXT, `thumbnailData` BLOB, `aiDescription` TEXT NOT NULL, `tags` TEXT NOT NULL, `notes` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`pinId`) REFERENCES `pins`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_items_pinId` ON `items` (`pinId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '214664d6b22489f296cb90ffb9165fd9')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `spaces`")
        connection.execSQL("DROP TABLE IF EXISTS `pins`")
        connection.execSQL("DROP TABLE IF EXISTS `items`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSpaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSpaces.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("coverImagePath", TableInfo.Column("coverImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("thumbnailData", TableInfo.Column("thumbnailData", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpaces.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSpaces: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSpaces: TableInfo = TableInfo("spaces", _columnsSpaces, _foreignKeysSpaces, _indicesSpaces)
        val _existingSpaces: TableInfo = read(connection, "spaces")
        if (!_infoSpaces.equals(_existingSpaces)) {
          return RoomOpenDelegate.ValidationResult(false, """spaces(com.example.gotcha_k3.data.db.SpaceEntity).
              | Expected:
              |""".trimMargin() + _infoSpaces + """
              |
              | Found:
              |""".trimMargin() + _existingSpaces)
        }
        val _columnsPins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPins.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPins.put("spaceId", TableInfo.Column("spaceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPins.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPins.put("coordinateX", TableInfo.Column("coordinateX", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPins.put("coordinateY", TableInfo.Column("coordinateY", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPins.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPins.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPins.add(TableInfo.ForeignKey("spaces", "CASCADE", "NO ACTION", listOf("spaceId"), listOf("id")))
        val _indicesPins: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPins.add(TableInfo.Index("index_pins_spaceId", false, listOf("spaceId"), listOf("ASC")))
        val _infoPins: TableInfo = TableInfo("pins", _columnsPins, _foreignKeysPins, _indicesPins)
        val _existingPins: TableInfo = read(connection, "pins")
        if (!_infoPins.equals(_existingPins)) {
          return RoomOpenDelegate.ValidationResult(false, """pins(com.example.gotcha_k3.data.db.PinEntity).
              | Expected:
              |""".trimMargin() + _infoPins + """
              |
              | Found:
              |""".trimMargin() + _existingPins)
        }
        val _columnsItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("pinId", TableInfo.Column("pinId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("itemImagePath", TableInfo.Column("itemImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("thumbnailData", TableInfo.Column("thumbnailData", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("aiDescription", TableInfo.Column("aiDescription", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysItems.add(TableInfo.ForeignKey("pins", "SET NULL", "NO ACTION", listOf("pinId"), listOf("id")))
        val _indicesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesItems.add(TableInfo.Index("index_items_pinId", false, listOf("pinId"), listOf("ASC")))
        val _infoItems: TableInfo = TableInfo("items", _columnsItems, _foreignKeysItems, _indicesItems)
        val _existingItems: TableInfo = read(connection, "items")
        if (!_infoItems.equals(_existingItems)) {
          return RoomOpenDelegate.ValidationResult(false, """items(com.example.gotcha_k3.data.db.ItemEntity).
              | Expected:
              |""".trimMargin() + _infoItems + """
              |
              | Found:
              |""".trimMargin() + _existingItems)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "spaces", "pins", "items")
  }

  public override fun clearAllTables() {
    super.performClear(true, "spaces", "pins", "items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SpaceDao::class, SpaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PinDao::class, PinDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ItemDao::class, ItemDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun spaceDao(): SpaceDao = _spaceDao.value

  public override fun pinDao(): PinDao = _pinDao.value

  public override fun itemDao(): ItemDao = _itemDao.value
}
