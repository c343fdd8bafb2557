// Replacement for the maker's routing keys on the RabbitMQ topic exchange.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}

object ReferencialRouting {
  val CONTACT_READ = "referencial.contact.read"
}

object StatisticRouting {
  val STAT_CREATE = "statistic.create"
}

object JournalRouting {
  val GET_JOURNAL = "administration.journal.get"
  val ADD_JOURNAL = "administration.journal.add"
}

object LicenceRouting {
  val GET_LICENCE = "security.licence.get"
  val REFRESH_LICENCES = "security.licence.refresh"
}
