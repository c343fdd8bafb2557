// Replacement for the maker's RabbitMQ producer: publishes on a topic exchange of a real RabbitMQ
// (amqp-client); host, credentials and exchange come from the "rabbitmq" settings.
package fr.aquasys.rabbitmq.api

import java.util.UUID

import com.rabbitmq.client._
import com.typesafe.config.ConfigFactory
import play.api.libs.json.{Json, Reads}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Future, Promise}
import scala.util.Try

object Rabbit {
  private val config = ConfigFactory.load().getConfig("rabbitmq")
  val exchange: String = config.getString("exchange")

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("host"))
    factory.setPort(config.getInt("port"))
    factory.setUsername(config.getString("user"))
    factory.setPassword(config.getString("password"))
    val connection = factory.newConnection()
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true)
    channel.close()
    connection
  }
}

trait Producer {
  private val replyTo = "amq.rabbitmq.reply-to"

  def sendTopic(routingKey: String, message: String): Unit = {
    val channel = Rabbit.connection.createChannel()
    try channel.basicPublish(Rabbit.exchange, routingKey, null, message.getBytes("UTF-8"))
    finally channel.close()
  }

  def sendRPC[T](routingKey: String, message: String, reads: Reads[T]): Future[T] = {
    val channel = Rabbit.connection.createChannel()
    val correlationId = UUID.randomUUID.toString
    val answer = Promise[T]()
    channel.basicConsume(replyTo, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit =
        if (properties.getCorrelationId == correlationId) answer.tryComplete(Try(Json.parse(body).as(reads)))
    })
    val properties = new AMQP.BasicProperties.Builder().replyTo(replyTo).correlationId(correlationId).build()
    channel.basicPublish(Rabbit.exchange, routingKey, properties, message.getBytes("UTF-8"))
    answer.future.andThen { case _ => channel.close() }
  }
}
