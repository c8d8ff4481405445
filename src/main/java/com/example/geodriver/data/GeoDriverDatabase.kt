package com.example.geodriver.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [CarreraEntity::class, BarrioDesconocidoEntity::class], version = 4, exportSchema = false)
abstract class GeoDriverDatabase : RoomDatabase() {

    abstract fun carreraDao(): CarreraDao
    abstract fun barrioDesconocidoDao(): BarrioDesconocidoDao

    companion object {
        @Volatile private var INSTANCE: GeoDriverDatabase? = null

        /** Migración v2 → v3: agrega columnas a la tabla carreras. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a DEFAULT to add NOT NULL columns; existing rows take these values,
                // so they count as sincronizada.
                db.execSQL("ALTER TABLE carreras ADD COLUMN numeroOrden TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE carreras ADD COLUMN kmValor REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE carreras ADD COLUMN minutos INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE carreras ADD COLUMN sincronizada INTEGER NOT NULL DEFAULT 1")
            }
        }

        /** Migración v3 → v4: duenoTelefono en carreras. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new column defaults to '', so the following UPDATE matches every
                // pre-existing row.
                db.execSQL("ALTER TABLE carreras ADD COLUMN duenoTelefono TEXT NOT NULL DEFAULT ''")
                // Carreras existentes sin propietario conocido se marcan como ya sincronizadas
                db.execSQL("UPDATE carreras SET sincronizada = 1 WHERE duenoTelefono = ''")
            }
        }

        fun getInstance(context: Context): GeoDriverDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a thread that waited here does not build a
                // second instance. applicationContext keeps the singleton from holding an
                // Activity; with no migration path, such as upgrading from v1, all data is dropped.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    GeoDriverDatabase::class.java,
                    "geodriver_db"
                )
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
            }
    }
}
