/*
 * Manages the current user's crawler configuration per network: secrets are encrypted with
 * CryptoUtils before CrawlersStore saves them, and the state query reports a CrawlerDetails for
 * every known network. The companion layer builds CryptoUtils itself, so only a CrawlersStore is
 * needed.
 */
package io.quadelia.transactions.domain

import zio.*

import io.quadelia.transactions.model.*
import io.quadelia.transactions.input.*
import io.quadelia.transactions.output.*
import io.quadelia.transactions.utils.CryptoUtils

class TransactionsCrawlerLogic(crawlersStore: CrawlersStore, cryptoUtils: CryptoUtils)
    extends TransactionsCrawlerService:

  /**
   * Only the encrypted copy reaches the store, and the returned details come from networkId alone.
   */
  def configureCrawler(networkId: NetworkId, config: CrawlerConfig): AuthTrxIO[CrawlerDetails] =
    crawlersStore
      .saveCrawlerConfig(networkId, encryptCrawlerSecrets(config))
      .map(_ => CrawlerDetails.configuredFor(networkId))

  def resetCrawler(networkId: NetworkId): AuthTrxIO[CrawlerDetails] =
    crawlersStore.deleteCrawlerConfig(networkId).map(_ => CrawlerDetails.notConfiguredFor(networkId))

  def getCrawlersState: AuthTrxIO[Map[NetworkId, CrawlerDetails]] =
    // Networks.All drives the map, so every known network gets an entry, with None for
    // unconfigured ones; stored networks outside Networks.All are dropped.
    crawlersStore.getUserCrawlers
      .map(existingCrawlers =>
        Networks.All
          .map(_.id)
          .map(networkId => networkId -> CrawlerDetails.fromConfig(networkId, existingCrawlers.get(networkId)))
          .toMap
      )

  // encrypts every secret field of the config before it is stored
  private def encryptCrawlerSecrets(crawlerConfig: CrawlerConfig): CrawlerConfig =
    // Each variant keeps its shape, e.g. Binance(k, s) becomes Binance(encrypt(k), encrypt(s)).
    crawlerConfig match
      case CrawlerConfig.Etherscan(apiKey) =>
        CrawlerConfig.Etherscan(cryptoUtils.encrypt(apiKey))
      case CrawlerConfig.Binance(apiKey, secretKey) =>
        CrawlerConfig.Binance(cryptoUtils.encrypt(apiKey), cryptoUtils.encrypt(secretKey))
      case CrawlerConfig.Kucoin(key, secret, passphrase) =>
        CrawlerConfig.Kucoin(
          cryptoUtils.encrypt(key),
          cryptoUtils.encrypt(secret),
          cryptoUtils.encrypt(passphrase)
        )
end TransactionsCrawlerLogic

object TransactionsCrawlerLogic:

  /**
   * CryptoUtils.default feeds the inner layer, so callers provide only CrawlersStore.
   */
  val default: ZLayer[CrawlersStore, Throwable, TransactionsCrawlerLogic] = CryptoUtils.default >>>
    ZLayer(
      for
        crawlersStore <- ZIO.service[CrawlersStore]
        cryptoUtils   <- ZIO.service[CryptoUtils]
      yield TransactionsCrawlerLogic(crawlersStore, cryptoUtils)
    )
