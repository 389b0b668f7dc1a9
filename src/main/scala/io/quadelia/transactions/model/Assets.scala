/*
 * Defines three shared Asset constants as Currency values, each pairing a ticker Symbol, a display
 * name, a NetworkId, an integer and an optional CoinGecko page URL parsed with scala-uri.
 */
package io.quadelia.transactions.model

object Assets {

  import io.quadelia.transactions.model.Asset.Currency
  import io.quadelia.transactions.model.NetworkId.EthereumNetworkId
  import io.quadelia.transactions.model.NetworkId.BSCNetworkId
  import io.quadelia.transactions.model.NetworkId.KuCoinCexNetworkId

  val ETH: Asset = Currency(
    Symbol("ETH"),
    "Ethereum",
    EthereumNetworkId,
    18,
    Some(io.lemonlabs.uri.Url.parse("https://www.coingecko.com/en/coins/ethereum"))
  )

  val BNB: Asset = Currency(
    Symbol("BNB"),
    "BNB",
    BSCNetworkId,
    18,
    Some(io.lemonlabs.uri.Url.parse("https://www.coingecko.com/en/coins/bnb"))
  )

  /**
   * Unlike the other two constants, this one is tied to a centralized-exchange network id rather
   * than a chain network.
   */
  val KCS: Asset = Currency(
    Symbol("KCS"),
    "KuCoin",
    KuCoinCexNetworkId,
    6,
    Some(io.lemonlabs.uri.Url.parse("https://www.coingecko.com/en/coins/kucoin-shares"))
  )
}
