package io.quadelia.transactions.model

/**
 * Fixed network ids, named here so callers avoid repeating raw strings.
 */
object NetworkIds:

  val BinanceCexNetworkId = NetworkId("binance")
  val BSCNetworkId = NetworkId("bsc")
  val EthereumNetworkId = NetworkId("eth")
  val KCCNetworkId = NetworkId("kcc")
  val KuCoinCexNetworkId = NetworkId("kucoin")
