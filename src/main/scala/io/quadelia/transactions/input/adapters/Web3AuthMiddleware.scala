/*
 * Authenticates HTTP requests by taking a JWT from the Authorization bearer header or an
 * AuthorizationToken cookie, verifying it with the configured public key, and loading the user
 * named by its subject. getUserUrnFromToken turns the request into a UserUrn, failing with a
 * message string. bearerJwtAuth wraps that as middleware, reading the key from RestApiConfig and
 * the user from AccountsStore, and hands the User to handlers.
 */
package io.quadelia.transactions.input.adapters

import io.quadelia.transactions.output.AccountsStore
import zio.*
import zio.http.*
import zio.http.RequestHandlerMiddlewares.customAuthProvidingZIO
import io.quadelia.transactions.model.User
import io.quadelia.transactions.model.UserUrn
import io.lemonlabs.uri.Urn
import pdi.jwt.JwtZIOJson
import pdi.jwt.JwtAlgorithm

object Web3AuthMiddleware:

  def getUserUrnFromToken(
      request: Request,
      key: String
  ): IO[String, UserUrn] = for
    token <- ZIO
      .fromOption {
        request.header(Header.Authorization) match
          case Some(Header.Authorization.Bearer(token)) => Some(token)
          // Reached when Authorization is absent or not a Bearer scheme; of the cookies, the first
          // named AuthorizationToken is used.
          case _ =>
            // fall back to the auth token cookie
            request
              .header(Header.Cookie)
              .map { cookie =>
                cookie.value.toChunk
                  .filter(c => c.name == "AuthorizationToken")
                  .map(_.content)
                  .headOption
              }
              .flatten
      }
      .orElseFail(
        "Missing auth token (headers and cookies) \n" + request.headers
          .map(h => s"${h.headerName}= ${h.renderedValue}")
          .mkString("\n")
      )
    // Only asymmetric algorithms are accepted, so the configured key verifies signatures as a public
    // key and can't be used to sign tokens; HMAC-signed tokens fail.
    jwtClaim <- ZIO
      .fromTry(
        JwtZIOJson.decode(token, key, JwtAlgorithm.allAsymmetric())
      )
      .mapError(e => s"Wrong jwt token ${e.getMessage}")
    // The subject must parse as a URN and be accepted by UserUrn.fromUrn; each step fails with its
    // own message.
    sub <- ZIO.fromOption(jwtClaim.subject).orElseFail("Wrong jwt token, missing sub")
    urn <- ZIO.fromOption(Urn.parseOption(sub)).orElseFail("Wrong token sub (invalid urn)")
    userUrn <- ZIO
      .fromEither(UserUrn.fromUrn(urn))
      .mapError(e => "Auth user urn not supported: " + e)
  yield userUrn

  def bearerJwtAuth[R] =
    // Any failure is printed to stdout, then becomes an Unauthorized response carrying that
    // message.
    customAuthProvidingZIO[R, RestApiConfig & AccountsStore, Response, User](request =>
      (for
        key <- RestApiConfig.jwtPublicKey
        userUrn <- getUserUrnFromToken(request, key)
        user <- AccountsStore
          .getUserByUrn(userUrn)
          .mapError(e => "Error getting user from store: " + e.getMessage)
      yield Option(user))
        .tapError(e => ZIO.succeed(println(s"Auth error: $e")))
        .mapError(e => Response.fromHttpError(HttpError.Unauthorized(e)))
    )
