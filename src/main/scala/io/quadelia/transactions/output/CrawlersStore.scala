/*
 * Defines a per-user store of crawler configurations keyed by network id. Each operation needs the
 * logged User in its environment. The companion accessors also pull CrawlersStore from the
 * environment before delegating.
 */
package io.quadelia.transactions.output

import io.quadelia.transactions.model.*

/** Authenticated Crawlers Store must return crawlers for logged user.
  */
type AuthCrawlersStoreIO[R] = zio.ZIO[User, TransactionCrawlerError, R]

trait CrawlersStore:

  def saveCrawlerConfig(
      networkId: NetworkId,
      crawlerConfig: CrawlerConfig
    ): AuthCrawlersStoreIO[CrawlerConfig]

  def deleteCrawlerConfig(networkId: NetworkId): AuthCrawlersStoreIO[Unit]

  /**
   * The result is a Map, so each network id holds at most one config for the user.
   */
  def getUserCrawlers: AuthCrawlersStoreIO[Map[NetworkId, CrawlerConfig]]

object CrawlersStore:

  /**
   * The environment combines User and CrawlersStore, so callers must provide both before running
   * any accessor.
   */
  type WithAuthCrawlersStore[R] = zio.ZIO[User & CrawlersStore, TransactionCrawlerError, R]

  def withAuthCrawlersStore[R](f: CrawlersStore => WithAuthCrawlersStore[R]) =
    zio.ZIO.service[CrawlersStore].flatMap(f)

  def saveCrawlerConfig(
      networkId: NetworkId,
      crawler: CrawlerConfig
    ): WithAuthCrawlersStore[CrawlerConfig] =
    withAuthCrawlersStore(_.saveCrawlerConfig(networkId, crawler))

  def deleteCrawlerConfig(networkId: NetworkId): WithAuthCrawlersStore[Unit] =
    withAuthCrawlersStore(_.deleteCrawlerConfig(networkId))

  def getUserCrawlers: WithAuthCrawlersStore[Map[NetworkId, CrawlerConfig]] =
    withAuthCrawlersStore(_.getUserCrawlers)
