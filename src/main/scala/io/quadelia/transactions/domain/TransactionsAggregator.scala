/*
 * Declares how a user's transaction stream is harvested into another transaction stream, with
 * failures typed as TransactionCrawlerError.
 */
package io.quadelia.transactions.domain

import io.quadelia.transactions.model.*
import zio.stream.Stream

type TrxAggregatorStream[R] = Stream[TransactionCrawlerError, R]

trait TransactionsAggregator:
  def harvestTransactions(
      userId: UserUrn,
      transactions: Stream[TransactionCrawlerError, Transaction]
  ): TrxAggregatorStream[Transaction]
