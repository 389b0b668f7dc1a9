/*
 * Models a user identity as an opaque URN wrapper whose parsing accepts user or wallet namespaces
 * and rewrites wallet ones to user. JSON encodes it as its string form and decodes through the
 * same parser, and User is addressed as a resource by that URN's nss.
 */
package io.quadelia.transactions.model

import io.lemonlabs.uri.Urn
import zio.json.{JsonCodec, JsonDecoder, JsonEncoder}

import io.quadelia.resource.model.Resource

opaque type UserUrn = Urn
object UserUrn:

  val WalletNid = "wallet"

  def apply(user: User): UserUrn = user.urn

  // wallet urns are accepted and rewritten to the user nid
  def fromUrn(urn: Urn): Either[String, UserUrn] =
    // For example, urn:wallet:abc yields urn:user:abc, and the nss is kept unchanged.
    if urn.nid == WalletNid then Right(Urn(User.Nid, urn.nss))
    else if urn.nid == User.Nid then Right(urn)
    else Left(s"User urn not supported: $urn")

  def fromString(urnString: String): Either[String, UserUrn] =
    // Unparseable text fails here, before the nid check runs.
    Urn.parseOption(urnString).toRight(s"Wrong urn: $urnString").flatMap(fromUrn)

  def fromStringUnsafe(urnString: String): UserUrn =
    // Turns a Left into a RuntimeException.
    fromString(urnString).fold(e => throw new RuntimeException(s"Wrong user urn format: $e"), identity)

  extension (userUrn: UserUrn) def unwrap: Urn = userUrn

  extension (userUrn: UserUrn) def toString: String = userUrn.unwrap.toString

  given JsonCodec[UserUrn] =
    JsonCodec(
      JsonEncoder[String].contramap[UserUrn](userUrn => toString(userUrn)),
      JsonDecoder[String].mapOrFail(fromString))

case class User(userUrn: UserUrn) derives JsonCodec

object User:

  val Nid: String = "user"

  val TracksRel: Relationship[Transaction] = Relationship("tracks")

  val CrawlsTrxWithRel: Relationship[CrawlerConfig] = Relationship("crawlsTransactionsWith")

  given Resource.Addressable[User] with
    def resourceNid: String = Nid
    /**
     * Wallet urns were already rewritten on parse, so this nss pairs with the user nid.
     */
    def resourceNss(user: User): String = UserUrn.unwrap(user.userUrn).nss
