/*
 * Fetches a contact by id over a blocking RPC call.
 */
package dao.rpc

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import model.Contact
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._

class ContactDaoRPC @Inject()() extends Producer {

  def getContact(id : Int) : Contact = {
    // Blocks the caller for up to two minutes; on timeout Await.result throws TimeoutException.
    Await.result(sendRPC(ReferencialRouting.CONTACT_READ,
      Json.obj("id" -> id).toString(),
      Contact.contactRead
    ), 2 minutes)
  }

}
