// Replacement for the maker's password, string, web service and date helpers.
package fr.aquasys.utils

import java.security.MessageDigest
import java.util.Base64

import com.typesafe.config.ConfigFactory
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.joda.time.DateTime
import play.api.libs.json.{Format, JodaReads, JodaWrites, Reads}
import play.api.libs.ws.WSClient

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.Try

object UserUtil {
  private def derive(password: String, salt: Array[Byte]): Array[Byte] =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(password.toCharArray, salt, 10000, 256)).getEncoded

  /** The salt is kept beside the derived key, so that checkPassword needs only the hash. */
  def hashPassword(password: String, salt: Array[Byte]): String =
    Base64.getEncoder.encodeToString(salt) + ":" + Base64.getEncoder.encodeToString(derive(password, salt))

  def checkPassword(password: String, hash: String): Boolean = hash.split(":") match {
    case Array(salt, key) => MessageDigest.isEqual(derive(password, Base64.getDecoder.decode(salt)), Base64.getDecoder.decode(key))
    case _ => false
  }
}

object StringUtil {
  def getPath(url: String): String = if (url.endsWith("/")) url else url + "/"
}

object WSUtil {
  private val authorization = ConfigFactory.load().getString("ws.authorization")

  def getWithAuth[T](url: String)(implicit ws: WSClient, reads: Reads[T]): Future[Option[T]] =
    ws.url(url).addHttpHeaders("Authorization" -> authorization).get()
      .map(response => if (response.status == 200) Try(response.json.asOpt[T]).toOption.flatten else None)
      .recover { case _ => None }
}

object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(JodaReads.DefaultJodaDateTimeReads, JodaWrites.JodaDateTimeNumberWrites)
  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format.optionWithNull(datetimeFormat)
}
