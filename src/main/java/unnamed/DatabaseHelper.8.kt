package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.VodStream
import java.util.concurrent.atomic.AtomicBoolean

class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(
    context,
    com.fenriren.zyon.manager.ScheduledUpdateManager.DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        // Colunas comuns
        private const val COLUMN_ID = "id"
        private const val COLUMN_URL = "url"
        private const val COLUMN_TYPE = "type"

        private const val COLUMN_ADDED = "added"

        private const val COLUMN_LAST_UPDATED = "last_updated"
        private const val COLUMN_META_LAST_UPDATED = "last_updated"
        private const val COLUMN_ITEM_LAST_UPDATED = "last_updated"
        private const val COLUMN_CONTENT_HASH = "content_hash"

        private const val COLUMN_CUSTOM_SID = "custom_sid"

        private const val COLUMN_PANEL_ID = "panel_id"
        private const val COLUMN_ITEM_COUNT = "item_count"
        private const val COLUMN_SAVED_CONTENT = "saved_content"
        private const val COLUMN_PERCENTAGE = "percentage"
    }

    private val closedFlag = AtomicBoolean(false)

    /**
     * Sessão de inserção em massa de VODs que mantém transação aberta e last_updated constante.
     * Use close() para finalizar a transação (commit ou rollback automático).
     */
    inner class VodBulkSession(
        private val username: String,
        private val categoryIds: Set<String>? = null  // null = substituição completa, vazio = nada, senão específicas
    ) : AutoCloseable {

        private val db: SQLiteDatabase = writableDatabase
        // Taken once per session, so every row written by this session gets the same last_updated
        // value.
        private val lastUpdated = System.currentTimeMillis()
        private val startedAt = System.currentTimeMillis()
        private var insertedCount = 0
        private var closed = false
        private var failed = false

        // Inicia a transação de base de dados e limpa os registos existentes com base nas categorias
        init {
            // The transaction opens before the deletes, so a failed insert later rolls back the
            // cleanup too and the old rows survive. Android binds the transaction to this thread,
            // so the session must be closed on the thread that created it.
            db.beginTransaction()
            // A null set deletes all of the user's VODs. An empty set deletes nothing. Otherwise
            // only the listed categories are deleted.
            if (categoryIds == null) {
                val deleted = db.delete(
                    "vod_items",
                    "username = ?",
                    arrayOf(username)
                )
                AppLogger.d(context, "DatabaseHelper", "VodBulkSession: limpeza completa de VODs para $username (removidos=$deleted)")
            } else if (categoryIds.isEmpty()) {
                AppLogger.d(context, "DatabaseHelper", "VodBulkSession: nenhuma categoria marcada para substituição (user=$username), mantendo dados existentes")
            } else {
                val placeholders = categoryIds.joinToString(",") { "?" }
                val args = mutableListOf(username)
                args.addAll(categoryIds)
                val deleted = db.delete(
                    "vod_items",
                    "username = ? AND category_id IN ($placeholders)",
                    args.toTypedArray()
                )
                AppLogger.d(context, "DatabaseHelper", "VodBulkSession: substituindo categorias ${categoryIds.joinToString()} para $username (removidos=$deleted)")
            }
        }

        fun insertBatch(batch: List<VodStream>) {
            if (batch.isEmpty()) {
                AppLogger.i(context, "DatabaseHelper", "VodBulkSession: batch vazio recebido (user=$username)")
                return
            }
            AppLogger.d(context, "DatabaseHelper", "VodBulkSession: recebidos ${batch.size} itens para inserção (user=$username)")
            logPreview("VodBulkSession batch preview", batch)

            try {
                // Processar em chunks de 62 itens
                val chunkSize = 62.coerceAtLeast(1)
                batch.chunked(chunkSize).forEach { chunk ->
                    // Só itens com streamId válido recebem uma linha de placeholders
                    val validCount = chunk.count { (it.streamId ?: 0L) != 0L }
                    val baseSql = StringBuilder()
                        .append("INSERT OR REPLACE INTO vod_items (")
                        .append("username, stream_id, num, name, year, ")
                        .append("category_id, stream_type, stream_icon, ")
                        .append("rating, rating_5based, genre, $COLUMN_ADDED, ")
                        .append("container_extension, $COLUMN_CUSTOM_SID, direct_source, ")
                        .append("$COLUMN_LAST_UPDATED) VALUES ")
                        .append(List(validCount) { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" }.joinToString(", "))

                    val args = ArrayList<Any?>()

                    for (item in chunk) {
                        val id = item.streamId ?: 0L
                        if (id == 0L) {
                            AppLogger.i(context, "DatabaseHelper", "VodBulkSession: ignorando item sem streamId (user=$username)")
                            continue
                        }


                        // These 16 values must follow the column order of the INSERT above
                        // exactly.
                        args += username
                        args += id.toString()
                        args += elementText(item.numElement)
                        args += elementText(item.nameElement ?: item.titleElement)
                        args += elementText(item.yearElement)
                        // A null or blank category is stored as "0".
                        args += item.categoryId?.takeIf { it.isNotBlank() } ?: "0"
                        args += elementText(item.streamTypeElement)
                        args += elementText(item.streamIconElement)
                        args += elementText(item.ratingElement)
                        args += elementText(item.rating5BasedElement)
                        args += elementText(item.genreElement)
                        args += elementText(item.addedElement)
                        args += elementText(item.containerExtensionElement)
                        args += elementText(item.customSidElement)
                        args += elementText(item.directSourceElement)
                        args += lastUpdated
                    }

                    // If every item in the chunk was skipped, the SQL ends in "VALUES " with no
                    // rows, so running it would fail.
                    if (args.isNotEmpty()) {
                        val sql = baseSql.toString()
                        db.execSQL(sql, args.toTypedArray())
                    }

                    // This counts every item in the chunk, including those skipped for a missing
                    // streamId.
                    insertedCount += chunk.size
                    val categories = chunk.mapNotNull { it.categoryId }.distinct()
                    AppLogger.v(context, "DatabaseHelper", "VodBulkSession: chunk persistido size=${chunk.size}, categorias=${categories.joinToString(limit = 4)} (user=$username, total=$insertedCount)")
                }
            } catch (e: Exception) {
                // Marking the failure makes close() skip setTransactionSuccessful, so
                // endTransaction rolls back both the deletes and the inserts.
                failed = true
                AppLogger.e(context, "DatabaseHelper", "Erro ao inserir lote de VODs para $username: ${e.message}", e)
                throw e
            }
        }

        fun getInsertedCount(): Int = insertedCount

        // Finaliza a transação, confirmando as alterações se bem-sucedidas ou revertendo em caso de erro
        override fun close() {
            // A repeated close() returns early, so endTransaction is called only once for the one
            // beginTransaction.
            if (closed) return
            closed = true
            try {
                if (!failed) {
                    db.setTransactionSuccessful()
                }
            } catch (e: Exception) {
                AppLogger.e(context, "DatabaseHelper", "Erro ao finalizar transacao de VODs para $username: ${e.message}", e)
                failed = true
            } finally {
                // This always runs. It commits only if setTransactionSuccessful succeeded, and
                // rolls back otherwise.
                db.endTransaction()
                val duration = System.currentTimeMillis() - startedAt
                if (failed) {
                    AppLogger.w(context, "DatabaseHelper", "Transacao de VODs cancelada apos ${duration}ms (user=$username)")
                } else {
                    AppLogger.perf(context, "DatabaseHelper", "Bulk insert (VOD): $insertedCount itens em ${duration}ms (user=$username)")
                }
            }
        }
    }

    data class SyncChangeCounts(val added: Int, val updated: Int, val removed: Int) {
        override fun toString(): String = "Adicionadas: $added, Atualizadas: $updated, Removidas: $removed"
    }

}
