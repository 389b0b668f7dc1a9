/*
 * Declares a port for looking up a User by UserUrn, with companion accessors that take the
 * AccountsStore service from the ZIO environment and delegate to it.
 */
package io.quadelia.transactions.output

import io.quadelia.transactions.model.*

type AccountsStoreIO[R] = zio.IO[TransactionCrawlerError, R]

trait AccountsStore:
  def getUserByUrn(userUrn: UserUrn): AccountsStoreIO[User]

object AccountsStore:

  type WithAccountsStore[R] = zio.ZIO[AccountsStore, TransactionCrawlerError, R]

  def withAccountsStore[R](f: AccountsStore => WithAccountsStore[R]) =
    zio.ZIO.service[AccountsStore].flatMap(f)

  def getUserByUrn(userUrn: UserUrn): WithAccountsStore[User] =
    withAccountsStore(_.getUserByUrn(userUrn))
