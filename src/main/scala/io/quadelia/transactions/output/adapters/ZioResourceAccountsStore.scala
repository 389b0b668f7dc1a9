/*
 * Gives the transactions domain a user lookup on top of a generic resource store, creating and
 * saving a user the first time an unknown URN is requested. Lookups fetch the resource, decode its
 * JSON body into a User, and fall back to encoding and saving a new User when the store reports
 * not-found. Either path yields the same typed resource, whose body is then extracted and any
 * resource error wrapped as an internal crawler error. The companion layers wire this to an
 * Arango-backed store or an in-memory one.
 */
package io.quadelia.transactions.output.adapters

import io.quadelia.arangodb.ArangoClient
import io.quadelia.arangodb.ArangoConfiguration
import io.quadelia.arangodb.http.ArangoClientJson
import io.quadelia.resource.model.*
import io.quadelia.resource.output.ResourceStore
import io.quadelia.resource.output.ResourceStore.{body, ifNotFound}
import io.quadelia.resource.output.adapter.ArangoResourceStore
import io.quadelia.transactions.model.TransactionCrawlerError
import io.quadelia.transactions.model.User
import io.quadelia.transactions.model.UserUrn
import io.quadelia.transactions.output.*
import io.quadelia.transactions.output.model.CrawlerConfigResource
import zio.*
import zio.http.ZClient
import zio.json.JsonDecoder
import zio.json.JsonEncoder
import zio.stream.ZStream

class ZioResourceAccountsStore(resourceStore: ResourceStore) extends AccountsStore:

  def getUserByUrn(userUrn: UserUrn): AccountsStoreIO[User] =

    def parseBody: Resource => Resource.Of[User] = resource =>

      // The decode runs inside the body effect, so a malformed body fails only when that effect
      // runs; resource errors pass through unchanged and any other throwable becomes a
      // serialization error.
      val parsedBody = JsonDecoder[User].decodeJsonStreamInput(resource.body).mapError {
        case resourceError: ResourceError => resourceError
        case t: Throwable                 =>
          ResourceError.SerializationError("Not able to deserialize resource body", Some(t))
      }

      Resource.Of(resource.urn, parsedBody, resource.etag, resource.links)
    end parseBody

    // The new User carries only the requested URN.
    def saveUser: ZIO[Any, ResourceError, Resource.Of[User]] =
      val addressable = summon[Resource.Addressable[User]]
      val user = User(userUrn)

      // The typed body comes from an effect, so it is lifted into a stream before JSON encoding
      // turns it into a character stream that is mapped to bytes.
      val bodyStream = ZStream
        .fromZIO(addressable.asResource(user).body)
        .flatMap: bodyTypedStream =>
          summon[JsonEncoder[User]]
            .encodeJsonStream(bodyTypedStream)
            .map(_.toByte)
            .mapError(e =>
              ResourceError.SerializationError(
                "error serializing json",
                Option(e)
              )
            )
      // The saved resource goes through parseBody so both the found and created paths produce the
      // same shape.
      resourceStore.save(Resource.fromJsonStream(addressable.asResource(user).urn, bodyStream)).map(parseBody)
    end saveUser

    // an unknown user is stored on first lookup
    resourceStore
      .fetchOne(UserUrn.unwrap(userUrn))
      .map(parseBody)
      .ifNotFound(_ => saveUser)
      .body
      .mapError(e => TransactionCrawlerError.InternalError("Error getting user by Urn", e))
  end getUserByUrn
end ZioResourceAccountsStore

object ZioResourceAccountsStore:

  /**
   * Requires a ResourceStore from the environment.
   */
  val default: ZLayer[ResourceStore, Throwable, AccountsStore] =
    ZLayer:
      for resourceStore <- ZIO.service[ResourceStore]
      yield ZioResourceAccountsStore(resourceStore)

  val live: ZLayer[Any, Throwable, AccountsStore] =
    val arangoResourceStore =
      ZLayer:
        for
          client <- ZIO.service[ArangoClient[JsonEncoder, JsonDecoder]]
          collections = List(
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
          // Keyed by collection name; if two models shared a name, toMap would keep the last.
          collectionsMap = collections.map(c => (c.collectionName, c)).toMap
          resourceModel = ResourceModel("transactionsDomain", collectionsMap)
          // The database is initialised with this resource model before the store is built on it.
          db <- ArangoResourceStore.initDb(client, resourceModel)
        yield ArangoResourceStore(db, resourceModel)

    ((ArangoConfiguration.default ++ ZClient.default) >>> ArangoClientJson.live >>>
      arangoResourceStore) >>> default

  /**
   * Same accounts store over an in-memory resource store, needing no Arango setup.
   */
  val inMemory: ZLayer[Any, Throwable, AccountsStore] =
    ResourceStore.inMemory >>> default
end ZioResourceAccountsStore
