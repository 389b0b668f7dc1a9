/*
 * Starts the HTTP server for the transactions crawler API, wrapping the REST app in debug logging,
 * CORS and bearer JWT auth middleware. The server address comes from RestApiConfig, and the
 * crawler logic is built on top of the crawler store layer.
 */
package io.quadelia.transactions

import zio.*
import zio.http.*

import output.adapters.*
import domain.TransactionsCrawlerLogic
import input.adapters.{Web3AuthMiddleware, RestTransactionsCrawlerApi, RestApiConfig}
import zio.http.HttpAppMiddleware.cors
import zio.http.internal.middlewares.Cors.CorsConfig

object Main extends ZIOAppDefault:

  val serverConfig: ZLayer[RestApiConfig, Nothing, Server.Config] =
    ZLayer {
      val transformConfig = (restConfig: RestApiConfig) =>
        import java.net.{InetAddress, InetSocketAddress}
        // InetAddress.getByName resolves the configured host eagerly, so an unresolvable host
        // throws inside map and kills the layer.
        val address = InetSocketAddress(InetAddress.getByName(restConfig.host), restConfig.port)
        Server.Config.default.copy(address = address)
      ZIO.service[RestApiConfig].map(transformConfig)
    }

  val corsConfig: CorsConfig =
    CorsConfig(
      allowedOrigin = { _ => Some(Header.AccessControlAllowOrigin.All) },
      allowedMethods =
        Header.AccessControlAllowMethods(Method.GET, Method.POST, Method.PUT, Method.DELETE)
    )

  val transactionsCrawlerApp =
    RestTransactionsCrawlerApi.app @@
      RequestHandlerMiddlewares.debug @@
      cors(corsConfig) @@
      Web3AuthMiddleware.bearerJwtAuth

  override val run =
    Server.serve(transactionsCrawlerApp).provideLayer {
      // RestApiConfig.default is supplied twice: once to the app's own dependencies and once to
      // build the server address.
      RestApiConfig.default ++
        (ZioResourceCrawlersStore.live >>> TransactionsCrawlerLogic.default) ++
        ZioResourceAccountsStore.live ++
        (RestApiConfig.default >>> serverConfig >>> Server.live)
    }
