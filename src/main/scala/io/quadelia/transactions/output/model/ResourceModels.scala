package io.quadelia.transactions.output.model

import io.quadelia.transactions.model.{User, NetworkId, CrawlerConfig}
import io.quadelia.resource.model.Resource

import io.lemonlabs.uri.Urn
import zio.json.{JsonDecoder, JsonEncoder, JsonCodec}

opaque type CrawlerUrn = Urn

object CrawlerUrn:

  val Nid = "crawler"

  /**
   * Joins the user URN's nss and the network id with "@": nss "u1" on network "mainnet" gives
   * urn:crawler:u1@mainnet.
   */
  def apply(user: User, networkId: NetworkId): CrawlerUrn = Urn(
    Nid,
    s"${user.urn.nss}@${NetworkId.unwrap(networkId)}"
  )

  def fromUrn(urn: Urn): Either[String, CrawlerUrn] =
    // Only the nid is checked; any nss is accepted.
    if urn.nid == Nid then Right(urn) else Left(s"Crawler urn not supported: $urn")

  def fromString(urnString: String): Either[String, CrawlerUrn] =
    Urn.parseOption(urnString).toRight(s"Wrong urn: $urnString").flatMap(fromUrn)

  def fromStringUnsafe(urnString: String): CrawlerUrn =
    fromString(urnString).fold(
      e => throw RuntimeException(s"Wrong crawler urn format: $e"),
      identity
    )

  extension (crawlerUrn: CrawlerUrn)

    def unwrap: Urn = crawlerUrn

    def nss: String = crawlerUrn.unwrap.nss

    def toString: String = crawlerUrn.unwrap.toString

  /**
   * Stored as the plain URN string; decoding a non-crawler URN fails.
   */
  given JsonCodec[CrawlerUrn] = JsonCodec[CrawlerUrn](
    JsonEncoder[String].contramap(_.toString),
    JsonDecoder[String].mapOrFail(CrawlerUrn.fromString)
  )

/**
 * A crawler config stored for its user; its urn is CrawlerUrn(user, networkId) for the config's
 * network, so a user has one config per network.
 */
case class CrawlerConfigResource(user: User, config: CrawlerConfig) derives JsonCodec

object CrawlerConfigResource:

  given Resource.Addressable[CrawlerConfigResource] with
    def resourceNid: String = CrawlerUrn.Nid

    def resourceNss(r: CrawlerConfigResource): String = CrawlerUrn(r.user, r.config.network.id).nss
