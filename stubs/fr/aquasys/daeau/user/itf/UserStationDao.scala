// Stand-in for the maker's station habilitations DAO: the station tables belong to another module,
// so this changes nothing.
package fr.aquasys.daeau.user.itf

class UserStationDao {
  def updateContributorsAndNetworkshabilitations(login: String, stationType: String, isAdmin: String): Unit = ()
}
