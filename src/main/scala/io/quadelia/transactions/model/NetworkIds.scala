/*
 * Re-exports five identifiers from NetworkId as vals of the NetworkIds object, so callers can
 * reference them from one place.
 */
package io.quadelia.transactions.model

object NetworkIds:

  val BinanceCexNetworkId = NetworkId.BinanceCexNetworkId
  val BSCNetworkId = NetworkId.BSCNetworkId
  val EthereumNetworkId = NetworkId.EthereumNetworkId
  val KCCNetworkId = NetworkId.KCCNetworkId
  val KuCoinCexNetworkId = NetworkId.KuCoinCexNetworkId
