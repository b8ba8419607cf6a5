package net.elnovel.sdk

import app.core.SdkAlreadyActivatedError
import app.core.SdkNotInitializedError
import app.core.StatsTracker
import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import queue.SuspendSteps
import queue.OperationQueue

/**
 * Interface Elnovel
 *
 * Description : Cet objet permet d'interagir avec sdk.
 *
 * La classe  [Elnovel] à pour objet de :
 * - Initialiser l'instance avec [init].
 * - Gérer les appels asynchrones.
 */
@Keep
interface Elnovel {
    /**
     * The companion implements the interface, so callers use Elnovel.init and Elnovel.send
     * directly against one process-wide instance.
     */
    @Keep
    companion object : Elnovel {
        /**
         * The instance is built from a Context and kept in a static field for the life of the
         * process.
         */
        @SuppressLint("StaticFieldLeak")
        @Keep @Volatile private lateinit var instance: StatsTracker
        const val limiteStock: Int = 500
        /**
         * Queue d'exécution pour les tâches suspend
         *
         * @see OperationQueue
         */
        private val executionQueue: OperationQueue = OperationQueue()

        /**
         * Fonction d'initialisation du SDK
         *
         * Description : Cette fonction permet d'initialiser le SDK avec l'identifiant de la compagne dont
         *
         * @param context Le contexte d'application (nécessaire pour certaines opérations internes).
         * @param account L'identifiant de la campagne (non nullable).
         * @return Résultat de l'initialisation (succès ou échec).
         */
        @Keep
        override fun init(context: Context, account: String): Result<Unit> {
            // A later call returns failure and keeps the first instance. Its context and account
            // are ignored.
            return if (::instance.isInitialized) {
                Result.failure(SdkAlreadyActivatedError.instance)
            } else {
                instance = StatsTracker(context, account)
                Result.success(Unit)
            }
        }

        /**
         * Fonction pour vérifier si le SDK est initialisé
         *
         * @return True si le SDK est initialisé, false sinon.
         */
        @Keep
        override fun isInit(): Boolean=::instance.isInitialized

        /**
         * Fonction d'envoi de page
         *
         * Description : Cette fonction permet d'envoyer une métriquer avec son identifiant d'élément de campagne.
         *
         * @param page L'identifiant de l'élément de campagne  dans la campagne
         * @return Résultat de l'opération (succès ou échec).
         */

        @Keep
        override fun send(page: String): Result<Boolean> = when {
            // Before init, nothing is queued and the call fails at once.
            !::instance.isInitialized -> {
                Result.failure(SdkNotInitializedError.instance)
            }
            else -> {
                // Sending runs later on the task queue. Success here only means the task was
                // queued. Errors from recordVisit never reach this Result.
                executionQueue.execute(SuspendSteps(first = { instance.recordVisit(page) }))
                Result.success(true)
            }
        }

        /**
         * Fonction d'envoi de page avec compteur extranet
         *
         * Description : Cette fonction permet d'envoyer une métriquer avec son identifiant d'élément de campagne et son compteur.
         *
         * @param page L'identifiant de l'élément de campagne.
         * @param counterExtranet Le nom du compteur extranet.
         * @return Résultat de l'opération (succès ou échec).
         */
        @Keep
        override fun send(
            page: String,
            counterExtranet: String,
        ): Result<Boolean> = when {
            // Like the single-argument send, nothing is queued before init.
            !::instance.isInitialized -> {
                Result.failure(SdkNotInitializedError.instance)
            }
            else -> {
                // As above, success only confirms queuing. The counter name is passed to recordVisit
                // with the page.
                executionQueue.execute(SuspendSteps(first = { instance.recordVisit(page, counterExtranet = counterExtranet) }))
                Result.success(true)
            }
        }

    }


    /**
     * Description : Cette fonction permet d'initialiser le SDK avec l'identifiant de la compagne dont
     *
     * @param context Le contexte d'application (nécessaire pour certaines opérations internes).
     * @param account L'identifiant de la campagne (non nullable). Cet identifiant doit être fourni pour que le SDK puisse suivre la campagne correctement.
     * @return Résultat de l'initialisation (succès ou échec).
     *
     * Erreurs possibles :
     * - Un échec est retourné si le SDK a déjà été initialisé.
     */
    @Keep
    fun init(context: Context, account: String): Result<Unit>

    /**
     * Fonction pour vérifier si le SDK est initialisé
     *
     * @return True si le SDK est initialisé, false sinon.
     */
    @Keep
    fun isInit(): Boolean

    /**
     * Description : Cette fonction permet d'envoyer une métriquer avec son identifiant d'élément de campagne.
     *
     * @param page L'identifiant de l'élément de campagne  dans la campagne
     * @return Résultat de l'opération (succès ou échec).
     */
    @Keep
    fun send(page: String): Result<Boolean>

    /**
     * Description : Cette fonction permet d'envoyer une métriquer avec son identifiant d'élément de campagne et son compteur.
     *
     * @param page L'identifiant de l'élément de campagne.
     * @param counterExtranet Le nom du compteur extranet.
     * @return Résultat de l'opération (succès ou échec).
     */
    @Keep
    fun send(page: String, counterExtranet: String): Result<Boolean>
}
