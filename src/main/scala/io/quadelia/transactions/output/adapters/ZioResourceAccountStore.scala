/*
 * Implements the accounts store on top of a generic ResourceStore, keeping users and crawler
 * configurations as JSON resources and linking a user to each crawler through the CrawlsTrxWithRel
 * relation. Writes encode a value into a byte stream and save it; reads decode the returned stream
 * back into the typed value. Crawler operations take the current User from the ZIO environment.
 * The companion object builds the store either over an ArangoDB-backed ResourceStore or over an
 * in-memory one.
 */
package io.quadelia.transactions.output.adapters

import io.quadelia.arangodb.ArangoClient
import io.quadelia.arangodb.http.ArangoClientJson
import io.quadelia.resource.model.{Addressable, CollectionModel, ResourceError, ResourceModel}
import io.quadelia.resource.model.Resource.Of
import io.quadelia.resource.output.adapter.ArangoResourceStore
import io.quadelia.resource.output.ResourceStore.ifNotFound
import io.quadelia.transactions.model.*
import io.quadelia.transactions.model.TransactionCrawlerError.InternalError
import io.quadelia.transactions.output.*
import zio.json.{JsonDecoder, JsonEncoder}
import io.quadelia.transactions.model.User.CrawlsTrxWithRel
import io.quadelia.resource.model.Resource
import io.quadelia.resource.output.ResourceStore
import zio.{IO, ZIO, ZLayer}
import zio.stream.{ZSink, ZStream}
import io.quadelia.arangodb.ArangoConfiguration

class ZioResourceAccountStore(resourceStore: ResourceStore) extends AccountsStore:

  /**
   * Turns any Throwable failure into InternalError carrying msg and the cause, so each store call
   * fits the TransactionCrawlerError channel of AccountsStore.
   */
  extension [R](effect: IO[Throwable, R])
    def mapErrors(msg: String): IO[TransactionCrawlerError, R] =
      effect.mapError(e => InternalError(msg, e))

  def registerCrawler(crawlerConfig: CrawlerConfig): AuthAccountsStoreIO[CrawlerConfig] =
    for {
      user <- ZIO.service[User]

      storedCrawler <- resourceStore
        .save {
          // The typed body is JSON-encoded character by character and each char is narrowed to a
          // Byte, so encoding failures surface as SerializationError on the stream.
          val bodyStream: ZStream[Any, ResourceError, Byte] = ZStream
            .fromZIO(summon[Addressable[CrawlerConfig]].asResource(crawlerConfig).body)
            .flatMap { bodyTypedStream =>
              zio.json.JsonEncoder
                .fromCodec[CrawlerConfig]
                .encodeJsonStream(bodyTypedStream)
                .map(_.toByte)
                .mapError[ResourceError](e =>
                  ResourceError.SerializationError("error serializing json", Option(e))
                )
            }

          Resource
            .fromJsonStream[CrawlerConfig](
              summon[Addressable[CrawlerConfig]].asResource(crawlerConfig).urn,
              bodyStream
            )
        }
        .map { resource =>
          // Errors already typed as ResourceError pass through unchanged; any other decoding
          // failure is wrapped as SerializationError.
          val parsedBody = JsonDecoder[CrawlerConfig]
            .decodeJsonStreamInput(resource.body)
            .mapError {
              case resourceError: ResourceError => resourceError
              case throwable: Throwable =>
                ResourceError
                  .SerializationError("Not able to deserialize resource body", Some(throwable))
            }
          // Keeps the saved urn, etag and links, replacing only the raw byte body with the
          // decoding effect, which the next step runs to return the CrawlerConfig as stored.
          Of(resource.urn, parsedBody, resource.etag, resource.links)
        }
        .flatMap(_.body)
        .mapErrors("Error storing crawler")

      // Runs only after the save succeeded, because the for-comprehension stops at the first
      // failure; it links the current user's urn to the crawler's urn under the crawls relation
      // type.
      _ <- resourceStore
        .link[CrawlerConfig](
          summon[Addressable[User]].urn(user),
          CrawlsTrxWithRel.relType,
          summon[Addressable[CrawlerConfig]].urn(crawlerConfig)
        )
        .mapErrors("Error linking crawler")
    } yield storedCrawler

  def removeCrawler(crawlerUrn: CrawlerUrn): AuthAccountsStoreIO[UserAccount] =
    for {
      crawlers <- getUserCrawlers
      // Deletion happens only when the urn belongs to one of the current user's linked crawlers;
      // an unknown urn deletes nothing, raises no error, and the account is still returned.
      _ <- ZIO.when(
        crawlers.exists(c => summon[Addressable[CrawlerConfig]].urn(c) == crawlerUrn.unwrap)
      ) {
        resourceStore
          .delete[CrawlerConfig](crawlerUrn.unwrap)
          .mapErrors(s"Error removing crawler $crawlerUrn")
      }

      userAccount <- getUserAccount
    } yield userAccount

  /**
   * Fetches the user by urn and, only when the fetch reports not-found, saves and returns a fresh
   * User built from that urn, so the first lookup of an unknown urn creates it.
   */
  def getUserByUrn(userUrn: UserUrn): AccountsStoreIO[User] =
    ResourceStore
      .body[User] {
        resourceStore
          .fetchOne[User](userUrn.unwrap)
          .map { resource =>
            val parsedBody = JsonDecoder[User]
              .decodeJsonStreamInput(resource.body)
              .mapError {
                case resourceError: ResourceError => resourceError
                case throwable: Throwable =>
                  ResourceError
                    .SerializationError("Not able to deserialize resource body", Some(throwable))
              }
            Of(resource.urn, parsedBody, resource.etag, resource.links)
          }
          .ifNotFound { e =>
            // unknown user: store a new one with this urn
            val user = User(userUrn)
            // Same encode-to-bytes path as in registerCrawler, applied to the new User.
            val bodyStream = ZStream
              .fromZIO(summon[Addressable[User]].asResource(user).body)
              .flatMap { bodyTypedStream =>
                zio.json.JsonEncoder
                  .fromCodec[User]
                  .encodeJsonStream(bodyTypedStream)
                  .map(_.toByte)
                  .mapError[ResourceError](e =>
                    ResourceError.SerializationError("error serializing json", Option(e))
                  )
              }

            resourceStore
              .save(Resource.fromJsonStream(summon[Addressable[User]].asResource(user).urn, bodyStream))
              .map { resource =>
                val parsedBody = JsonDecoder[User]
                  .decodeJsonStreamInput(resource.body)
                  .mapError {
                    case resourceError: ResourceError => resourceError
                    case throwable: Throwable =>
                      ResourceError
                        .SerializationError("Not able to deserialize resource body", Some(throwable))
                  }
                Of(resource.urn, parsedBody, resource.etag, resource.links)
              }
          }
      }
      .mapError(e => TransactionCrawlerError.InternalError("Error getting user by Urn", e))

  def getUserCrawlers: AuthAccountsStoreIO[List[CrawlerConfig]] =
    for {
      user <- ZIO.service[User]

      // Streams every CrawlerConfig reached from the user's urn over the crawls relation, decoding
      // each body in turn; a user with no links yields an empty list.
      crawlers <-
        resourceStore
          .fetchRel[CrawlerConfig](
            summon[Addressable[User]].urn(user),
            CrawlsTrxWithRel.relType
          )
          .map { resource =>
            val parsedBody = JsonDecoder[CrawlerConfig]
              .decodeJsonStreamInput(resource.body)
              .mapError {
                case resourceError: ResourceError => resourceError
                case throwable: Throwable =>
                  ResourceError
                    .SerializationError("Not able to deserialize resource body", Some(throwable))
              }
            Of(resource.urn, parsedBody, resource.etag, resource.links)
          }
          .mapZIO(_.body)
          .run(
            ZSink.collectAll
          )
          .mapErrors("Error fetching user crawlers")

    } yield crawlers.toList

end ZioResourceAccountStore

object ZioResourceAccountStore:

  /**
   * Wraps whichever ResourceStore the environment provides in this adapter.
   */
  val live: ZLayer[ResourceStore, Throwable, AccountsStore] =
    ZLayer(ZIO.service[ResourceStore].map(ZioResourceAccountStore(_)))

  val default: ZLayer[Any, Throwable, AccountsStore] =
    (ArangoConfiguration.default ++ zio.http.ZClient.default >>> ArangoClientJson.live >>> ZLayer {
      for {
        client <- ZIO.service[ArangoClient[JsonEncoder, JsonDecoder]]

        resourceModel = {
          // Declares one collection for users and one for crawler configs, keyed by collection
          // name; with toMap, a repeated name would keep only the last entry.
          val collectionsMap =
            List(
              CollectionModel(
                summon[Addressable[User]].resourceNid,
                "io.quadelia.transactions.model.User",
                Nil
              ),
              CollectionModel(
                summon[Addressable[CrawlerConfig]].resourceNid,
                "io.quadelia.transactions.model.CrawlerConfig",
                Nil
              )
            )
              .map(c => c.collectionName -> c)
              .toMap

          ResourceModel("transactionsDomain", collectionsMap)
        }

        // The database is initialised against the model before the store is built, and a failure
        // there fails the whole layer.
        db <- ArangoResourceStore.initDb(client, resourceModel)

      } yield ArangoResourceStore(db, resourceModel)
    }) >>> live

  /**
   * Same adapter over ResourceStore.inMemory, so no database or HTTP client is needed.
   */
  val inMemory =
    ResourceStore.inMemory >>> live

end ZioResourceAccountStore
