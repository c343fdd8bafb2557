// Replacement for the maker's RabbitMQ consumer side: a queue per routing key, bound to the topic
// exchange; each message is answered by its handler, the reply sent to reply-to with the correlation id.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.util.Try

object Consumer {
  type Handler = (JsValue, Map[String, Any], String, String) => String

  def register(routingKey: String, handler: Handler): Unit = {
    val channel = Rabbit.connection.createChannel()
    channel.queueDeclare(routingKey, false, false, true, null)
    channel.queueBind(routingKey, Rabbit.exchange, routingKey)
    channel.basicConsume(routingKey, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap.mapValues(_.toString)).getOrElse(Map())
        def header(name: String) = headers.getOrElse(name, "").toString
        val answer = Try(handler(Json.parse(body), headers, header("module"), header("user")))
          .recover { case e => ErrorUtil.jsonError(e.getMessage, 500) }.get
        if (properties.getReplyTo != null) {
          val reply = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build()
          channel.basicPublish("", properties.getReplyTo, reply, answer.getBytes("UTF-8"))
        }
      }
    })
  }
}
