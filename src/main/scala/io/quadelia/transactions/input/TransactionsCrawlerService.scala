/*
 * Declares a ZIO service for configuring, resetting and listing transaction crawlers keyed by
 * network, where each operation needs a User in the environment, plus companion accessors that
 * look the service up and delegate to it.
 */
package io.quadelia.transactions.input

import zio.*

import io.quadelia.transactions.model.User
import io.quadelia.transactions.model.NetworkId
import io.quadelia.transactions.model.CrawlerDetails
import io.quadelia.transactions.model.TransactionCrawlerError
import io.quadelia.transactions.model.CrawlerConfig

/**
 * Effects of this type need a User in the environment and fail only with TransactionCrawlerError.
 */
type AuthTrxIO[R] = ZIO[User, TransactionCrawlerError, R]

trait TransactionsCrawlerService:

  def configureCrawler(
      networkId: NetworkId,
      config: CrawlerConfig
  ): AuthTrxIO[CrawlerDetails]
  def resetCrawler(networkId: NetworkId): AuthTrxIO[CrawlerDetails]
  def getCrawlersState: AuthTrxIO[Map[NetworkId, CrawlerDetails]]

object TransactionsCrawlerService:

  type WithAuthCrawlerServiceIO[R] =
    ZIO[User & TransactionsCrawlerService, TransactionCrawlerError, R]

  def configureCrawler(
      networkId: NetworkId,
      crawler: CrawlerConfig
  ): WithAuthCrawlerServiceIO[CrawlerDetails] =
    withAuthCrawlerServiceIO(_.configureCrawler(networkId, crawler))

  def resetCrawler(networkId: NetworkId): WithAuthCrawlerServiceIO[CrawlerDetails] =
    withAuthCrawlerServiceIO(_.resetCrawler(networkId))

  def getCrawlersState: WithAuthCrawlerServiceIO[Map[NetworkId, CrawlerDetails]] =
    withAuthCrawlerServiceIO(_.getCrawlersState)

  def withAuthCrawlerServiceIO[R](
      f: TransactionsCrawlerService => WithAuthCrawlerServiceIO[R]
  ): ZIO[TransactionsCrawlerService & User, TransactionCrawlerError, R] =
    // Looks up the implementation and then runs f on it; f's effect still needs a User, so callers
    // must provide both the service and a User.
    ZIO.service[TransactionsCrawlerService].flatMap(f)
