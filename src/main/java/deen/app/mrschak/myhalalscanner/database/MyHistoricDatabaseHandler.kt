/*
 * Keeps the scan history in one SQLite table, built from the column names in COLUMNS.
 * addToHistorique writes every field of a HistoriqueObj, and read builds one back from a cursor
 * row. Lookups, deletes and replacements all go through the unique num column, and allMyHistoric
 * lists rows by their autoincrement id.
 */
package deen.app.mrschak.myhalalscanner.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The scan history: one row per product code, holding every field of HistoriqueObj. Rows come
 * back in the order they were added.
 */
class MyHistoricDatabaseHandler(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "historique.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_HISTORIQUE = "historique"
        /**
         * read looks columns up by name, so this order only shapes CREATE TABLE. A new field must
         * be added here, in addToHistorique and in read.
         */
        private val COLUMNS = arrayOf(
            "num", "date", "nom", "generic_name", "marque", "label", "image_path", "image_path_small",
            "ingredients", "traces", "image_ingredients_path", "word_list_red", "word_list_orange",
            "word_list_grey", "word_list_orange_traces", "is_ingredients_list_completed",
            "explication_not_halal", "explication_mashbooh", "explication_unknown", "explication_traces",
            "statut", "category", "country"
        )
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE constraint on num is what lets CONFLICT_REPLACE in addToHistorique replace an
        // existing product instead of adding a second row.
        val columns = COLUMNS.joinToString(", ") { column ->
            when (column) {
                "num" -> "num TEXT UNIQUE"
                "is_ingredients_list_completed", "statut" -> "$column INTEGER"
                else -> "$column TEXT"
            }
        }
        db.execSQL("CREATE TABLE $TABLE_HISTORIQUE (id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)")
    }

    /**
     * Any version change drops the whole history instead of migrating it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_HISTORIQUE")
        onCreate(db)
    }

    fun hasItem(num: String): Boolean {
        // Only the num column is fetched, since the answer depends just on whether at least one
        // row matches.
        readableDatabase.query(TABLE_HISTORIQUE, arrayOf("num"), "num = ?", arrayOf(num), null, null, null).use {
            return it.moveToFirst()
        }
    }

    /** Stores the record; a record with the same code replaces the old one. */
    fun addToHistorique(item: HistoriqueObj) {
        val values = ContentValues()
        values.put("num", item.num)
        values.put("date", item.date)
        values.put("nom", item.nom)
        values.put("generic_name", item.genericName)
        values.put("marque", item.marque)
        values.put("label", item.label)
        values.put("image_path", item.imagePath)
        values.put("image_path_small", item.imagePathSmall)
        values.put("ingredients", item.ingredients)
        values.put("traces", item.traces)
        values.put("image_ingredients_path", item.imageIngredientsPath)
        values.put("word_list_red", item.wordListToColorRed)
        values.put("word_list_orange", item.wordListToColorOrange)
        values.put("word_list_grey", item.wordListToColorGrey)
        values.put("word_list_orange_traces", item.wordListToColorOrangeTraces)
        values.put("is_ingredients_list_completed", item.isIngredientsListCompleted)
        values.put("explication_not_halal", item.explicationNotHalal)
        values.put("explication_mashbooh", item.explicationMashbooh)
        values.put("explication_unknown", item.explicationUnknown)
        values.put("explication_traces", item.explicationTraces)
        values.put("statut", item.statut)
        values.put("category", item.category)
        values.put("country", item.country)
        // REPLACE deletes the old row and inserts a new one with a fresh id. A product scanned
        // again therefore moves to the end of allMyHistoric.
        writableDatabase.insertWithOnConflict(TABLE_HISTORIQUE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getHistoricItemWithNumber(num: String): HistoriqueObj {
        // The code must already be stored. With no matching row, moveToFirst returns false and
        // reading the cursor throws.
        readableDatabase.query(TABLE_HISTORIQUE, COLUMNS, "num = ?", arrayOf(num), null, null, null).use {
            it.moveToFirst()
            return read(it)
        }
    }

    fun deleteProduct(num: String) {
        writableDatabase.delete(TABLE_HISTORIQUE, "num = ?", arrayOf(num))
    }

    /**
     * Each read runs a new query and returns a fresh list.
     */
    val allMyHistoric: ArrayList<HistoriqueObj>
        get() {
            val list = ArrayList<HistoriqueObj>()
            // Ascending id gives the order of insertion, counting a replacement as a new
            // insertion.
            readableDatabase.query(TABLE_HISTORIQUE, COLUMNS, null, null, null, null, "id").use {
                while (it.moveToNext()) list.add(read(it))
            }
            return list
        }

    /**
     * Only the rows are removed, so the table stays and AUTOINCREMENT keeps counting ids upward.
     */
    fun clearDatabase() {
        writableDatabase.delete(TABLE_HISTORIQUE, null, null)
    }

    private fun read(cursor: Cursor): HistoriqueObj {
        // A NULL text column becomes an empty string, so the fields of HistoriqueObj are never
        // null here.
        fun text(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column)) ?: ""
        fun number(column: String) = cursor.getInt(cursor.getColumnIndexOrThrow(column))
        // The arguments are positional and must follow the parameter order of HistoriqueObj's
        // constructor, not the order of COLUMNS.
        return HistoriqueObj(
            text("num"), text("date"), text("nom"), text("generic_name"), text("marque"), text("label"),
            text("image_path"), text("image_path_small"), text("ingredients"), text("traces"),
            text("image_ingredients_path"), text("word_list_red"), text("word_list_orange"),
            text("word_list_grey"), text("word_list_orange_traces"), number("is_ingredients_list_completed"),
            text("explication_not_halal"), text("explication_mashbooh"), text("explication_unknown"),
            text("explication_traces"), number("statut"), text("category"), text("country")
        )
    }
}
