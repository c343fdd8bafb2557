/*
 * Guice binds RpcHandlers as an eager singleton, so its constructor runs once at application
 * start, hooking each journal and licence routing key to a controller method and only then calling
 * initCron.
 */
import com.google.inject.AbstractModule
import controllers.journal.JournalController
import fr.aquasys.rabbitmq.api.Consumer
import fr.aquasys.rabbitmq.api.constant.{JournalRouting, LicenceRouting}
import javax.inject.Inject
import licence.LicenceController

/**
 * Loaded by Play: registers the RPC handlers on the bus and schedules the daily licence refresh.
 */
class Module extends AbstractModule {
  /**
   * Without eager binding nothing would ever inject RpcHandlers, so no routing key would be
   * consumed.
   */
  override def configure(): Unit = bind(classOf[RpcHandlers]).asEagerSingleton()
}

class RpcHandlers @Inject()(journalController: JournalController, licenceController: LicenceController) {
  Consumer.register(JournalRouting.GET_JOURNAL, journalController.getJournal)
  Consumer.register(JournalRouting.ADD_JOURNAL, journalController.addJournal)
  Consumer.register(LicenceRouting.GET_LICENCE, licenceController.getLicence)
  Consumer.register(LicenceRouting.REFRESH_LICENCES, licenceController.refreshLicences)
  licenceController.initCron()
}
