/*
 * Models crawler setup per network. CrawlerConfig holds the credentials for one of three sources
 * and maps each to its fixed Network. CrawlerDetails keeps only whether a config exists, and
 * addresses itself as a "crawlers" resource keyed by the unwrapped network id. CrawlerState has
 * hand-written JSON codecs rather than derived ones.
 */
package io.quadelia.transactions.model

import zio.json.JsonCodec
import zio.json.JsonEncoder
import zio.json.JsonDecoder
import io.quadelia.resource.model.Resource.Addressable

enum CrawlerConfig derives JsonCodec:
  case Etherscan(apiKey: String)
  case Binance(apiKey: String, secretKey: String)
  case Kucoin(key: String, secret: String, passphrase: String)

  /**
   * The variant alone decides the network; credential values play no part.
   */
  def network: Network =
    this match
      case Etherscan(_)    => Networks.EthereumNetwork
      case Binance(_, _)   => Networks.BinanceCexNetwork
      case Kucoin(_, _, _) => Networks.KuCoinCexNetwork

case class CrawlerDetails(networkId: NetworkId, state: CrawlerState) derives JsonCodec

object CrawlerDetails:

  def fromConfig(networkId: NetworkId, configOp: Option[CrawlerConfig]): CrawlerDetails =
    // Some(config) gives Configured and None gives NotConfigured; the config's contents are
    // discarded.
    CrawlerDetails(networkId, CrawlerState.fromBoolean(configOp.isDefined))

  def configuredFor(networkId: NetworkId): CrawlerDetails =
    CrawlerDetails(networkId, CrawlerState.Configured)

  def notConfiguredFor(networkId: NetworkId): CrawlerDetails =
    CrawlerDetails(networkId, CrawlerState.NotConfigured)

  given Addressable[CrawlerDetails] with
    def resourceNid: String = "crawlers"

    def resourceNss(r: CrawlerDetails): String = NetworkId.unwrap(r.networkId)

enum CrawlerState:
  case NotConfigured, Configured

object CrawlerState:

  def fromBoolean(exist: Boolean): CrawlerState =
    if exist then CrawlerState.Configured else CrawlerState.NotConfigured

  given JsonEncoder[CrawlerState] =
    // Pairs with the decoder below, which reads "configured" back as Configured and lets
    // "notConfigured" fall through to its default case.
    JsonEncoder[String].contramap {
      case CrawlerState.NotConfigured => "notConfigured"
      case CrawlerState.Configured    => "configured"
    }

  // any value other than "configured" decodes as NotConfigured
  given JsonDecoder[CrawlerState] =
    JsonDecoder[String].map {
      case "configured" => CrawlerState.Configured
      case _            => CrawlerState.NotConfigured
    }
