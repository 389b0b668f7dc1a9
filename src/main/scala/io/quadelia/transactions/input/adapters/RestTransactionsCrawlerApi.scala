/*
 * Serves an HTTP API over the transactions crawler service. The app handler decodes JSON request
 * bodies with parsedAs, calls the service found in its environment, and renders the returned
 * crawler details as JSON with the ok or created helpers. Any service or validation error passes
 * through mapErrorToResponse, which logs it and picks the HTTP status. The handler needs both a
 * User and a TransactionsCrawlerService in its environment.
 */
package io.quadelia.transactions.input.adapters

import zio.*
import zio.json.*
import zio.http.*
import io.quadelia.transactions.model.NetworkId
import io.quadelia.transactions.model.CrawlerState
import io.quadelia.transactions.input.TransactionsCrawlerService
import io.quadelia.transactions.model.CrawlerConfig
import io.quadelia.transactions.model.TransactionCrawlerError
import io.quadelia.transactions.model.TransactionCrawlerError.*
import io.quadelia.resource.model.Resource.Addressable
import io.quadelia.transactions.model.User

object RestTransactionsCrawlerApi:
  extension (request: Request)
    /**
     * Decodes the body as a stream. On failure it reads the body again as a string, only to log it
     * with the URL, then fails with a 400 response that carries the decoder message.
     */
    def parsedAs[R: JsonDecoder]: IO[Response, R] =
      JsonDecoder[R]
        .decodeJsonStreamInput(request.body.asStream)
        .tapError(e =>
          request.body.asString.flatMap(body =>
            ZIO.logErrorCause(
              s"Error parsing request ${request.url}, body: $body, error: ${e.getMessage()}",
              Cause.fail(e)
            )
          )
        )
        .mapError(e => Response.fromHttpError(HttpError.BadRequest("Error decoding request: " + e.getMessage())))

  extension [R](r: R)
    /**
     * Serializes the value with its JSON encoder and uses that text as the body, with the given
     * status.
     */
    def response(status: Status)(using JsonEncoder[R]): zio.http.Response =
      Response(status = status, body = Body.fromString(r.toJson))

    def ok(using JsonEncoder[R]): zio.http.Response = r.response(Status.Ok)

    /**
     * Besides the 201 status, adds a Location header built from the value's URN; for example, a
     * nid of "crawler" and an nss of "eth" give the path /crawler/eth.
     */
    def created(using JsonEncoder[R], Addressable[R]): zio.http.Response =
      r.response(Status.Created)
        .addHeader(
          Header.Location(
            URL(Root / r.urn.nid / r.urn.nss)
          )
        )

  def app: Http[User & TransactionsCrawlerService, Response, Request, Response] =
    Http.collectZIO[Request]:

      case Method.GET -> Root / "crawlers" =>
        TransactionsCrawlerService.getCrawlersState
          .flatMapError(mapErrorToResponse)
          .map(_.ok)

      // Even when the call succeeds, a crawler whose reported state is still NotConfigured gets a
      // 500 instead of a 201.
      case request @ (Method.POST -> Root / "crawlers") =>
        for
          config <- request.parsedAs[CrawlerConfig]
          details <- TransactionsCrawlerService
            .configureCrawler(config.network.id, config)
            .flatMapError(mapErrorToResponse)
        yield details.state match
          case CrawlerState.Configured => details.created
          case CrawlerState.NotConfigured =>
            Response.fromHttpError(
              HttpError.InternalServerError("Undefined error configuring the crawler")
            )

      // The path segment must pass NetworkId validation before the reset runs. After the reset,
      // NotConfigured means success (200), while Configured gives a 500.
      case Method.DELETE -> Root / "crawlers" / networkIdString =>
        for
          networkId <- ZIO.fromEither(NetworkId(networkIdString)).flatMapError(mapErrorToResponse)
          deleted   <- TransactionsCrawlerService.resetCrawler(networkId).flatMapError(mapErrorToResponse)
        yield deleted.state match
          case CrawlerState.Configured =>
            Response.fromHttpError(HttpError.InternalServerError("Undefined error deleting the crawler"))
          case CrawlerState.NotConfigured => deleted.ok

  def showCause(cause: Option[Throwable]) = cause.map(cause => s": ${cause.getMessage()}").getOrElse("")

  /**
   * Never fails, so it can feed flatMapError. Unsupported networks give a 400 and missing crawlers
   * a 404. Internal errors give a 500 whose body holds only the message; the cause appears only in
   * the log.
   */
  def mapErrorToResponse(transactionCrawlerError: TransactionCrawlerError): UIO[Response] =
    transactionCrawlerError match
      case e @ NetworkNotSupported(networkId) =>
        ZIO.logErrorCause(s"API error, network not supported: $networkId", Cause.fail(e)) *>
          ZIO.succeed(Response.fromHttpError(HttpError.BadRequest(s"Network not supported: $networkId")))
      case e @ CrawlerNotFound(networkId) =>
        ZIO.logErrorCause(s"Client error, crawler not found: ${NetworkId.unwrap(networkId)}", Cause.fail(e)) *>
          ZIO.succeed(Response.fromHttpError(HttpError.NotFound(s"Crawler not found: ${NetworkId.unwrap(networkId)}")))
      case e @ InternalError(message, cause) =>
        ZIO.logErrorCause(s"Server error: $message, cause: ${cause.getMessage()}", Cause.fail(e)) *>
          ZIO.succeed(Response.fromHttpError(HttpError.InternalServerError(s"Server error: $message")))
