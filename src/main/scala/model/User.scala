/*
 * Each users row becomes a User the way UserDao's parser maps it, and each user_habilitations row
 * becomes a login and habilitation pair, with nullable columns held as Options.
 */
package model

import org.joda.time.DateTime

case class User(login: String,
                passwordHash: Option[String],
                isAdmin: Option[String],
                metadata: Option[String],
                labo: Option[String],
                consultant: Option[String],
                isApplicative: Option[Boolean],
                connexionAttempts: Option[Int],
                endDate: Option[DateTime],
                resetPassword: Option[String],
                contactCode: Option[Int])

case class UserHabilitation(login: String, habilitation: String)
