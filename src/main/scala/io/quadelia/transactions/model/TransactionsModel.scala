/*
 * Models assets, amounts and debit/credit transactions, with zio-json codecs and URN addressing
 * for each resource. Each asset is named by a URN under the "asset" NID whose NSS is built from
 * the asset's symbol, contract address, token id and network id. Transactions are addressed as
 * "id@network" under the "trx" NID. The Addressable instances supply each resource's NID and NSS.
 * AssetUrn travels in JSON as a plain string, and decoding rejects URNs with any other NID.
 */
package io.quadelia.transactions.model

import io.lemonlabs.uri.{Url, Urn}
import io.quadelia.resource.model.Resource.*
import zio.json.*

import scala.util.Try

/**
 * R is only a type-level tag naming the target resource type; no value of R is stored.
 */
case class Relationship[R](relType: String)

given urlCodec: JsonCodec[Url] =
  // Encodes a Url as its string form and decodes by parsing the string back into a Url.
  JsonCodec(JsonEncoder[String].contramap[Url](_.toString()), JsonDecoder[String].map(Url.parse(_)))

enum Asset derives JsonCodec:
  case Currency(
      symbol: Symbol,
      name: String,
      networkId: NetworkId,
      decimals: Int,
      url: Option[Url]
  )
  case Token(
      symbol: Symbol,
      name: String,
      networkId: NetworkId,
      decimals: Int,
      contractAddress: ContractAddress,
      url: Option[Url]
  )
  case Nft(
      symbol: Symbol,
      name: String,
      networkId: NetworkId,
      decimals: Int,
      contractAddress: ContractAddress,
      tokenId: Option[String] = None,
      url: Option[Url]
  )

object Asset:

  val Nid = "asset"

  /**
   * Links an asset to the Network it belongs to; only the type parameter carries the target.
   */
  val partOfRelationship = Relationship[Network]("partOf")

  given Addressable[Asset] with
    def resourceNid: String = Asset.Nid

    def resourceNss(asset: Asset): String = AssetUrn(asset).nss

opaque type AssetUrn = Urn

object AssetUrn:

  def apply(asset: Asset): AssetUrn =
    // Builds the NSS from the variant's fields. For example, an Nft with symbol X, contract 0xabc,
    // tokenId Some("7") on network 1 gives "X:0xabc:7@1", and with tokenId None gives "X:0xabc@1".
    val nss = asset match
      case Asset.Currency(symbol, name, networkId, decimals, url) =>
        s"${symbol.unwrap}@${networkId.unwrap}"
      case Asset.Token(symbol, name, networkId, decimals, contractAddress, url) =>
        s"${symbol.unwrap}:${contractAddress.unwrap}@${networkId.unwrap}"
      case Asset.Nft(symbol, name, networkId, decimals, contractAddress, tokenId, url) =>
        val tokenIdString = tokenId.map(":" + _).getOrElse("")
        s"${symbol.unwrap}:${contractAddress.unwrap}${tokenIdString}@${networkId.unwrap}"
    Urn(Asset.Nid, nss)

  def fromString(urnString: String): AssetUrn =
    val parsedUrn = Urn.parse(urnString)
    // Any NID other than Asset.Nid is rejected by throwing; the JSON decoder below turns that into
    // a decoding failure.
    if (parsedUrn.nid != Asset.Nid)
      throw new RuntimeException(s"Asset urn not supported: $parsedUrn")
    else parsedUrn

  extension (assetUrn: AssetUrn)
    def unwrap: Urn = assetUrn
    def nss: String = assetUrn.unwrap.nss
    def toString: String = assetUrn.unwrap.toString

  given JsonCodec[AssetUrn] =
    JsonCodec(
      JsonEncoder[String].contramap[AssetUrn](toString(_)),
      JsonDecoder[String].mapOrFail(s => Try(fromString(s)).toEither.left.map(_.getMessage)))

opaque type TransactionId = String

object TransactionId:
  /**
   * An empty string serves as the placeholder id.
   */
  def empty: TransactionId = ""
  def apply(transactionId: String): TransactionId = transactionId

  extension (transactionId: TransactionId) def unwrap: String = transactionId

  given JsonCodec[TransactionId] = JsonCodec.string

case class Amount(symbol: Symbol, assetUrn: AssetUrn, value: BigDecimal)

case class TransactionEntry(account: Account, amount: Amount)

case class Transaction(
    id: TransactionId,
    networkId: NetworkId,
    hash: Option[String],
    orderId: Option[String],
    timestamp: Long,
    initiatedBy: Account,
    debits: Vector[TransactionEntry] = Vector.empty,
    credits: Vector[TransactionEntry] = Vector.empty,
    url: Option[Url] = None
)

object Transaction:

  val Nid = "trx"

  given Addressable[Transaction] with
    def resourceNid: String = Transaction.Nid

    def resourceNss(transaction: Transaction): String =
      // For example, id abc on network 1 gives the NSS "abc@1".
      s"${transaction.id.unwrap}@${transaction.networkId.unwrap}"
