/*
 * Stores each user's crawler configurations as JSON resources in a ResourceStore, scoped to the
 * User read from the effect environment. Saving encodes the config to a byte stream, writes it,
 * decodes the stored body back and then links the user's URN to the crawler under the crawls-with
 * relation. Listing follows that same relation and decodes each linked resource. The companion
 * object builds layers over any ResourceStore, over ArangoDB with two initialised collections, or
 * in memory.
 */
package io.quadelia.transactions.output.adapters

import io.quadelia.resource.model.*
import io.quadelia.arangodb.http.ArangoClientJson
import io.quadelia.resource.output.adapter.ArangoResourceStore
import io.quadelia.transactions.output.model.*
import io.quadelia.transactions.output.AuthCrawlersStoreIO
import io.quadelia.transactions.model.*

import io.quadelia.transactions.output.CrawlersStore
import io.quadelia.resource.output.ResourceStore

import zio.*
import zio.json.{JsonDecoder, JsonEncoder}
import zio.stream.ZStream
import io.quadelia.arangodb.ArangoClient
import io.quadelia.arangodb.ArangoConfiguration
import zio.http.ZClient

class ZioResourceCrawlersStore(resourceStore: ResourceStore) extends CrawlersStore:

  /**
   * Turns any Throwable failure into an InternalError that carries the given message and keeps the
   * original cause.
   */
  extension [R](effect: IO[Throwable, R])
    def mapErrors(msg: String): IO[TransactionCrawlerError, R] =
      effect.mapError(e => TransactionCrawlerError.InternalError(msg, e))

  def saveCrawlerConfig(
      networkId: NetworkId,
      crawlerConfig: CrawlerConfig
  ): AuthCrawlersStoreIO[CrawlerConfig] =
    // The link is created only after the save succeeds. If linking fails, the saved resource stays
    // in the store while the whole call still fails.
    for {
      user <- ZIO.service[User]
      crawlerResource = CrawlerConfigResource(user, crawlerConfig)
      savedConfigResource <- {
        // The typed body effect runs only when the stream is consumed. JSON encoding failures
        // become SerializationError, so the stream's error type matches the store's.
        val bodyStream = ZStream
          .fromZIO(crawlerResource.asResource.body)
          .flatMap: bodyTypedStream =>
            JsonEncoder[CrawlerConfigResource]
              .encodeJsonStream(bodyTypedStream)
              .map(_.toByte)
              .mapError(e =>
                ResourceError.SerializationError("error serializing json", Option(e))
              )
        resourceStore
          .save(
            Resource.fromJsonStream(
              crawlerResource.asResource.urn,
              bodyStream
            )
          )
          .map: resource =>
            // Decoding stays a lazy effect. ResourceErrors from reading the body pass through
            // unchanged, and any other failure becomes a SerializationError.
            val parsedBody =
              JsonDecoder[CrawlerConfigResource]
                .decodeJsonStreamInput(resource.body)
                .mapError:
                  case t: ResourceError => t
                  case t: Throwable     => ResourceError.SerializationError("Not able to deserialize resource body", Some(t))
            Resource.Of(resource.urn, parsedBody, resource.etag, resource.links)
          .flatMap(_.body)
          .mapErrors("Error storing crawler")
      }
      _ <- resourceStore
        .link(user.urn, User.CrawlsTrxWithRel.relType, crawlerResource.urn)
        .mapErrors("Error linking crawler")
    } yield savedConfigResource.config

  def deleteCrawlerConfig(networkId: NetworkId): AuthCrawlersStoreIO[Unit] =
    for
      user <- ZIO.service[User]
      // The URN comes from both the user and the network id, so only the calling user's crawler
      // for that network is addressed.
      crawlerUrn = CrawlerUrn(user, networkId)
      _ <-
        resourceStore
          .delete(crawlerUrn.unwrap)
          .mapErrors(s"Error removing crawler $crawlerUrn")
    yield ()

  def getUserCrawlers: AuthCrawlersStoreIO[Map[NetworkId, CrawlerConfig]] =
    for
      user <- ZIO.service[User]
      crawlers <-
        resourceStore
          .fetchRel(user.urn, User.CrawlsTrxWithRel.relType)
          .map: resource =>
            val parsedBody =
              JsonDecoder[CrawlerConfigResource]
                .decodeJsonStreamInput(resource.body)
                .mapError:
                  case t: ResourceError => t
                  case t: Throwable     => ResourceError.SerializationError("Not able to deserialize resource body", Some(t))
            Resource.Of(resource.urn, parsedBody, resource.etag, resource.links)
          .mapZIO(_.body)
          .map(_.config)
          .run(zio.stream.ZSink.collectAll)
          .catchSome:
            case _: ResourceError.NotFoundError => ZIO.succeed(List.empty)
          .mapErrors("Error fetching user crawlers")
    yield crawlers.toList.map(c => c.network.id -> c).toMap

object ZioResourceCrawlersStore:

  /**
   * Wraps whichever ResourceStore is in the environment.
   */
  val default: ZLayer[ResourceStore, Throwable, CrawlersStore] =
    ZLayer(
      ZIO.service[ResourceStore].map(ZioResourceCrawlersStore(_))
    )

  /**
   * Feeds the Arango configuration and HTTP client into a JSON Arango client, then describes a
   * domain with the User and CrawlerConfigResource collections keyed by collection name. initDb
   * must finish before the store is built, and its failure fails the layer.
   */
  val live: ZLayer[Any, Throwable, CrawlersStore] =
    ((ArangoConfiguration.default ++ ZClient.default)
      >>> ArangoClientJson.live
      >>> ZLayer(
        ZIO
          .service[ArangoClient[JsonEncoder, JsonDecoder]]
          .map: client =>
            val collections = List(
              CollectionModel(
                summon[Resource.Addressable[User]].resourceNid,
                "io.quadelia.transactions.model.User",
                Nil
              ),
              CollectionModel(
                summon[Resource.Addressable[CrawlerConfigResource]].resourceNid,
                "io.quadelia.transactions.output.model.CrawlerConfigResource",
                Nil
              )
            )
            val collectionsMap = collections.map(c => c.collectionName -> c).toMap
            (client, ResourceModel("transactionsDomain", collectionsMap))
          .flatMap: (client, resourceModel) =>
            ArangoResourceStore
              .initDb(client, resourceModel)
              .map(ArangoResourceStore(_, resourceModel))
      ))
      >>> ZioResourceCrawlersStore.default

  /**
   * Uses a non-persistent ResourceStore with the same crawler logic on top.
   */
  val inMemory: ZLayer[Any, Throwable, CrawlersStore] =
    ResourceStore.inMemory >>> ZioResourceCrawlersStore.default
