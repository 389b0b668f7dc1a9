/*
 * Crawler failures as a Scala 3 enum that extends Throwable, so each case can be thrown or carried
 * as an error value; the overrides build messages from the case fields and expose a cause only for
 * InternalError.
 */
package io.quadelia.transactions.model

enum TransactionCrawlerError extends Throwable:

  case NetworkNotSupported(networkId: String) extends TransactionCrawlerError

  case CrawlerNotFound(networkId: NetworkId) extends TransactionCrawlerError

  case InternalError(message: String, cause: Throwable) extends TransactionCrawlerError

  /**
   * Returns null for cases that wrap nothing, following the Throwable convention for an absent
   * cause.
   */
  override def getCause: Throwable = this match
    case InternalError(_, cause) => cause
    case _                       => null

  override def getMessage: String = this match
    case NetworkNotSupported(networkId) => s"NetworkNotSupported(networkId: $networkId)"
    case CrawlerNotFound(networkId) => s"CrawlerNotFound(networkId: $networkId)"
    // Embeds only the cause's message; if that message is null, interpolation renders it as the
    // text null.
    case InternalError(message, cause) => s"InternalError(message: $message, cause: ${cause.getMessage})"
