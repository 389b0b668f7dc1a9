/*
 * Defines string-backed identifier types for symbols, chains, contracts, networks and accounts,
 * each with a JSON codec that reads and writes a bare string. It also defines the network and
 * account records built from them. NetworkId is the one type whose apply validates input,
 * accepting only ids listed in NetworkId.All. Networks pairs ids with a display name, chain id and
 * currency asset. Account and Network are made addressable as resources, and Account carries a
 * partOf relationship to Network.
 */
package io.quadelia.transactions.model

import zio.json.*

import io.quadelia.resource.model.*
import io.quadelia.transactions.model.Assets.*

opaque type Symbol = String

object Symbol:

  def apply(symbol: String): Symbol = symbol

  extension (symbol: Symbol) def unwrap: String = symbol

  given JsonCodec[Symbol] = JsonCodec.string

opaque type ChainId = String

object ChainId:

  def apply(chainId: String): ChainId = chainId

  extension (chainId: ChainId) def unwrap: String = chainId

  given JsonCodec[ChainId] = JsonCodec.string

opaque type ContractAddress = String

object ContractAddress:

  def apply(contractAddress: String): ContractAddress = contractAddress

  extension (contractAddress: ContractAddress) def unwrap: String = contractAddress

  given JsonCodec[ContractAddress] = JsonCodec.string

opaque type NetworkId = String

object NetworkId:

  /**
   * The match is exact on the raw string, so "ETH" or "eth " yields NetworkNotSupported; only the
   * five listed ids give Right.
   */
  def apply(networkId: String): Either[TransactionCrawlerError, NetworkId] =
    if All.find(_.unwrap == networkId).isEmpty
    then Left(TransactionCrawlerError.NetworkNotSupported(networkId))
    else Right(networkId)

  val BinanceCexNetworkId: NetworkId = "binance"
  val BSCNetworkId: NetworkId = "bsc"
  val EthereumNetworkId: NetworkId = "eth"
  val KCCNetworkId: NetworkId = "kcc"
  val KuCoinCexNetworkId: NetworkId = "kucoin"

  val All: Seq[NetworkId] =
    Seq(BinanceCexNetworkId, BSCNetworkId, EthereumNetworkId, KCCNetworkId, KuCoinCexNetworkId)

  extension (networkId: NetworkId) def unwrap: String = networkId

  /**
   * Decoding accepts any string without the membership check apply performs, so "solana" in JSON
   * becomes a NetworkId.
   */
  given networkIdCodec: JsonCodec[NetworkId] = JsonCodec.string

  /**
   * These field codecs let NetworkId act as a JSON object key, as in a Map keyed by network.
   */
  given networkIdFieldEncoder: JsonFieldEncoder[NetworkId] = JsonFieldEncoder.string

  given networkIdFieldDecoder: JsonFieldDecoder[NetworkId] = JsonFieldDecoder.string

opaque type AccountAddress = String

object AccountAddress:

  def apply(accountAddress: String): AccountAddress = accountAddress

  extension (accountAddress: AccountAddress) def unwrap: String = accountAddress

  given JsonCodec[AccountAddress] = JsonCodec.string

case class Network(id: NetworkId, name: String, chainId: ChainId, currency: Option[Asset])
    derives JsonCodec

object Networks:

  val BinanceCexNetwork: Network =
    Network(NetworkId.BinanceCexNetworkId, "Binance CEX network", ChainId("binance"), Some(BNB))

  val BinanceSmartChainNetwork: Network =
    Network(NetworkId.BSCNetworkId, "BNB Smart Chain Mainnet", ChainId("0x38"), Some(BNB))

  val EthereumNetwork: Network =
    Network(NetworkId.EthereumNetworkId, "Ethereum Mainnet", ChainId("0x1"), Some(ETH))

  val KuCoinCommunityNetwork: Network =
    Network(NetworkId.KCCNetworkId, "KuCoin Community Chain", ChainId("0x141"), Some(KCS))

  val KuCoinCexNetwork: Network =
    Network(NetworkId.KuCoinCexNetworkId, "KuCoin CEX network", ChainId("kucoin"), Some(KCS))

  /**
   * Holds only Ethereum, Binance CEX and KuCoin CEX, in that order, whereas NetworkId.All lists
   * all five ids.
   */
  val All: Seq[Network] = Seq(EthereumNetwork, BinanceCexNetwork, KuCoinCexNetwork)

object Account:

  val Nid: String = "account"

  given Resource.Addressable[Account] with
    def resourceNid: String = Nid
    /**
     * Joins address and network id with "@", so address 0xabc on eth gives "0xabc@eth" and the
     * same address on two networks names two distinct resources.
     */
    def resourceNss(account: Account): String =
      s"${account.address.unwrap}@${account.networkId.unwrap}"

  val partOfRelationship = Relationship[Network]("partOf")

case class Account(address: AccountAddress, networkId: NetworkId) derives JsonCodec

object Network:

  val Nid: String = "network"

  given Resource.Addressable[Network] with
    def resourceNid: String = Nid
    /**
     * The NSS is the bare network id, e.g. "eth" for EthereumNetwork.
     */
    def resourceNss(network: Network): String = network.id.unwrap
