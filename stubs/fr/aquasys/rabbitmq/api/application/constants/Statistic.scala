// Replacement for the maker's statistic constants.
package fr.aquasys.rabbitmq.api.application.constants

object StatisticEventTypeConstants {
  val LOGIN = "LOGIN"
  val LOGOUT = "LOGOUT"
}

object StatisticModuleConstants {
  val SIEAU = "SIEAU"
}
