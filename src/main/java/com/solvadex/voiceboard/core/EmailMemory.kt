package com.solvadex.voiceboard.core

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Сохранённые адреса (email). Хранятся в файле emails.tsv в каталоге
 * приложения: адрес, счётчик и время последнего использования.
 * Не больше [MAX] адресов; лишний вытесняется по наименьшему весу.
 */
object EmailMemory {

    private const val TAG = "Voiceboard"
    private const val MAX = 40
    /**
     * Milliseconds per day as a Double, so age in days comes out fractional.
     */
    private const val DAY = 86_400_000.0

    /** Адрес, сколько раз он набран и когда использован последний раз. */
    class Entry(val address: String, var count: Int, var last: Long)

    private val map = HashMap<String, Entry>()
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var file: File? = null

    private val VALID = Regex("[A-Za-z0-9._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}")
    /**
     * The regex alone accepts consecutive dots in the local part, so ".." is rejected separately;
     * anything over 100 characters never matches.
     */
    fun isAddress(s: String): Boolean = s.length <= 100 && VALID.matches(s) && ".." !in s

    @Synchronized
    fun load(context: Context) {
        // The file is set before reading, so a second call returns here even if the first read
        // failed.
        if (file != null) return
        val f = File(context.filesDir, "emails.tsv")
        file = f
        // A read error keeps whatever lines were parsed before it; a bad count becomes 1 and a bad
        // time becomes 0.
        if (f.isFile) runCatching {
            f.forEachLine(Charsets.UTF_8) { line ->
                val p = line.split('\t')
                if (p.size >= 3 && isAddress(p[0]))
                    map[p[0]] = Entry(p[0], p[1].toIntOrNull() ?: 1, p[2].toLongOrNull() ?: 0L)
            }
        }.onFailure { Log.w(TAG, "emails: не прочитан", it) }
        ranked = null
        Log.i(TAG, "emails: адресов ${map.size}")
    }

    private fun save() {
        val f = file ?: return
        // The text is built under the lock, then written off-thread. The single-thread executor
        // keeps writes in order, so the last snapshot lands last. Before load, file is null and
        // nothing is written.
        val snapshot = synchronized(this) {
            buildString {
                for (e in map.values) append(e.address).append('\t')
                    .append(e.count).append('\t').append(e.last).append('\n')
            }
        }
        io.execute { runCatching {
            // Через временный файл и переименование, чтобы не оставить
            // полузаписанный файл.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(snapshot, Charsets.UTF_8)
            tmp.renameTo(f)
        }.onFailure { Log.w(TAG, "emails: не записан", it) } }
    }

    /** Число использований, делённое на 1 + (возраст в днях) / 180. */
    private fun score(e: Entry, now: Long): Double {
        // A future last clamps age to 0. Example: count 6, last used 90 days ago: 6 / (1 + 90/180)
        // = 4.
        val age = (now - e.last).coerceAtLeast(0L) / DAY
        return e.count / (1 + age / 180.0)
    }

    /** Учесть набранный адрес; при переполнении вытесняется адрес с наименьшим
     *  весом (кроме только что учтённого). */
    fun learn(address: String, now: Long = System.currentTimeMillis()) {
        // Trimmed and lowercased, so the same address in another case is one entry.
        val a = address.trim().lowercase()
        if (!isAddress(a)) return
        synchronized(this) {
            val e = map[a]
            // last never moves backwards, even if now is older.
            if (e == null) map[a] = Entry(a, 1, now) else { e.count += 1; e.last = maxOf(e.last, now) }
            // Size exceeds MAX by at most one here, so one eviction is enough. On equal score the
            // older address goes first.
            if (map.size > MAX) map.values.filter { it.address != a }
                .minWithOrNull(compareBy({ score(it, now) }, { it.last }))?.let { map.remove(it.address) }
            ranked = null
        }
        save()
    }

    /** Убрать сохранённый адрес. Отдаёт, был ли такой адрес. */
    fun forget(address: String): Boolean = synchronized(this) {
        // Keys are stored lowercase, so the lookup is lowercased too.
        val removed = map.remove(address.lowercase()) != null
        ranked = null
        removed
    }.also { if (it) save() }

    /** Кэш результата [ranked]; сбрасывается при любом изменении. */
    @Volatile private var ranked: List<String>? = null

    /** Адреса по убыванию веса, при равенстве — по свежести. */
    fun ranked(): List<String> {
        // Fast path without the lock. The order uses the time it was computed and is not
        // re-evaluated until the next change.
        ranked?.let { return it }
        return synchronized(this) { ranked ?: run {
            val now = System.currentTimeMillis()
            map.values.sortedWith(compareByDescending<Entry> { score(it, now) }
                .thenByDescending { it.last }).map { it.address }
                .also { ranked = it }
        } }
    }

    /**
     * Resetting file lets load read the file again.
     */
    @Synchronized
    fun clearForTest() { map.clear(); file = null; ranked = null }
}
