// Stand-in for ML Kit's RemoteModel and RemoteModelManager (ML Kit digital ink is not served by
// any reachable registry). Rule: a model counts as downloaded while a marker file
// files/mlkit_models/<model name>.downloaded exists in the app's storage; download() writes
// it, deleteDownloadedModel() removes it. The app hands ML Kit no context (the real library
// records it with its own init provider), so the stand-in asks ActivityThread for the
// current application.
package com.google.mlkit.common.model

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

/** A model that is fetched on demand, known by its name. */
abstract class RemoteModel(val modelName: String)

class RemoteModelManager private constructor() {

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = task { marker(model).isFile }

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> = task {
        val f = marker(model)
        f.parentFile?.mkdirs()
        f.writeText(model.modelName)
        null
    }

    fun deleteDownloadedModel(model: RemoteModel): Task<Void> = task {
        val f = marker(model)
        check(!f.exists() || f.delete()) { "cannot delete model ${model.modelName}" }
        null
    }

    private fun <T> task(work: () -> T?): Task<T> =
        try { Tasks.forResult(work()) } catch (e: Exception) { Tasks.forException(e) }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance

        internal fun marker(model: RemoteModel) =
            File(appContext().filesDir, "mlkit_models/${model.modelName}.downloaded")

        private fun appContext(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
