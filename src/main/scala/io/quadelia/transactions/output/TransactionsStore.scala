/*
 * Defines a port that stores a transaction under a user's URN and returns the stored transaction,
 * failing with TransactionCrawlerError.
 */
package io.quadelia.transactions.output

import io.quadelia.transactions.model.*

type TrxStoreIO[R] = zio.IO[TransactionCrawlerError, R]

type TrxStoreStream[R] = zio.stream.Stream[TransactionCrawlerError, R]

trait TransactionsStore:

  def storeTransaction(userUrn: UserUrn, transaction: Transaction): TrxStoreIO[Transaction]

object TransactionsStore:

  val DefaultNumberOfTrx = 10L
  val OneTrx             = 1L
