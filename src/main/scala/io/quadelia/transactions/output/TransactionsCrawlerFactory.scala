/*
 * Describes how crawlers are obtained and run: a factory effectfully turns a CrawlerConfig into a
 * TransactionsCrawler, and that crawler emits transactions as a stream that can fail with
 * TransactionCrawlerError.
 */
package io.quadelia.transactions.output

import io.quadelia.transactions.model.{CrawlerConfig, Transaction, TransactionCrawlerError}

type CrawlerFactoryIO[R] = zio.IO[TransactionCrawlerError, R]

type CrawlerStream[R] = zio.stream.Stream[TransactionCrawlerError, R]

trait TransactionsCrawlerFactory:
  def getInstance(crawlerConfig: CrawlerConfig): CrawlerFactoryIO[TransactionsCrawler]

object TransactionsCrawlerFactory:

  type WithCrawlerFactoryIO[R] = zio.ZIO[TransactionsCrawlerFactory, TransactionCrawlerError, R]

  def withCrawlerFactory[R](f: TransactionsCrawlerFactory => WithCrawlerFactoryIO[R]) =
    zio.ZIO.service[TransactionsCrawlerFactory].flatMap(f)

  def getInstance(crawlerConfig: CrawlerConfig): WithCrawlerFactoryIO[TransactionsCrawler] =
    withCrawlerFactory(_.getInstance(crawlerConfig))

trait TransactionsCrawler:
  /**
   * latestTransaction defaults to None, so callers may omit it when no prior transaction is known.
   */
  def getTransactions(
      latestTransaction: Option[Transaction] = None
    ): CrawlerStream[Transaction]
