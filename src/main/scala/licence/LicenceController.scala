/*
 * Holds licence data in memory. It is seeded at construction from a cached database row and
 * refreshed from a remote service on demand, on first read while empty, or by a daily scheduled
 * job. Each successful refresh replaces the in-memory value, rewrites the cache row and copies one
 * named parameter into the settings table. The daily job runs only after initCron is called.
 */
package licence

import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.aquaparc.SIEauLicencesOutput
import fr.aquasys.utils.WSUtil
import it.sauronsoftware.cron4j.Scheduler
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class LicenceController @Inject()(implicit sieauParametersDao: SieauParametersDao, db : Database, ws : WSClient) {
  /**
   * A missing cache row or JSON that fails validation both yield None, so the first getLicence
   * call triggers a remote fetch.
   */
  var licences : Option[SIEauLicencesOutput] = db.withConnection { implicit c =>
    SQL"select valeur from cache_aquaparc where cle = 'AQUAPARC'"
      .as(SqlParser.scalar[String].singleOpt).flatMap(str => Json.parse(str).validate[SIEauLicencesOutput].fold(_ => None, Some(_)))
  }

  def getLicence(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    if(licences.isEmpty) updateLicences()
    // A failed fetch throws inside updateLicences, so the caller gets the exception rather than a
    // null payload.
    Json.toJson(licences).toString()
  }

  def refreshLicences(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    updateLicences()
    Json.obj("update" -> 1).toString
  }

  def initCron() : Unit = {
    val scheduler = new Scheduler()
    val random = new scala.util.Random
    // Daily refresh at a random minute between 00:01 and 02:59
    val minute : Int = random.nextInt( 59) + 1
    val hour : Int = random.nextInt( 3)

    // For example, minute 17 and hour 2 give the pattern "17 2 * * *", which runs daily at 02:17.
    scheduler.schedule(s"$minute $hour * * *", new Runnable {
      override def run(): Unit = {
        updateLicences()
      }
    })
    scheduler.start()
  }

  private def updateLicences() : Unit = {
    // A missing variable aborts before any request is sent.
    val app : String = sys.env.getOrElse("APPLICATION_NAME", throw new Exception("APPLICATION_NAME is not in env"))
    val url : String = s"https://backoffice.example/licences/licenceSIEau/$app"

    // Blocks the caller for up to one minute, and a timeout throws.
    Await.result(WSUtil.getWithAuth[SIEauLicencesOutput](url), 1.minute) match {
      case Some(res) => {
        // Memory is updated before the database write, so it keeps the new value even if the
        // transaction fails.
        licences = Some(res)
        val json : String = Json.toJson(res).toString()
        // Delete and insert share one transaction, leaving exactly one row for the key.
        db.withTransaction { implicit c =>
          SQL"delete from cache_aquaparc where cle = 'AQUAPARC'".executeUpdate()
          SQL"insert into cache_aquaparc values ('AQUAPARC', $json)".executeUpdate()
        }
        res.parameters.find(_.parameter == "MANTIS_NAME").foreach { param =>
            sieauParametersDao.update(SieauParameters("GDL", "MANTIS_NAME", Some(param.value), None, Some("cron")))
          }
      }
      case _ => throw new Exception("Error while attempting to get licences with aqua6BO")
    }
  }
}
