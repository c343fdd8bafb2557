/*
 * Routes the user HTTP endpoints to UserController actions using Play's sird patterns. A path
 * matches only with its exact method, and a request that matches no pattern is left to Play's
 * not-found handling.
 */
package router

import controllers.UserController
import javax.inject.Inject
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

class UserRouter @Inject()(userController: UserController) extends SimpleRouter {
  override def routes: Routes = {
    case POST(p"/login") => userController.login
    case GET(p"/check") => userController.check
    case GET(p"/check/applicative") => userController.checkIsApplicative
    case POST(p"/logout") => userController.logout
    case POST(p"/reset") => userController.reset
    case POST(p"/reset/email") => userController.resetByEmail
    case POST(p"/reset/verify") => userController.verifyResetCode
    case POST(p"/password/init") => userController.initPassword
    // The tests set a password on /password with a reset token, and on /password/mobile with a
    // login and reset code.
    case POST(p"/password") => userController.updatePassword
    case POST(p"/password/mobile") => userController.updatePasswordMobile
  }
}
