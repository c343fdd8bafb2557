// Replacement for the maker's model of the licence server's answer.
package fr.aquasys.daeau.aquaparc

import play.api.libs.json.{Format, Json}

case class SIEauLicenceParameter(parameter: String, value: String)

object SIEauLicenceParameter {
  implicit val format: Format[SIEauLicenceParameter] = Json.format[SIEauLicenceParameter]
}

case class SIEauLicencesOutput(parameters: Seq[SIEauLicenceParameter])

object SIEauLicencesOutput {
  implicit val format: Format[SIEauLicencesOutput] = Json.format[SIEauLicencesOutput]
}
