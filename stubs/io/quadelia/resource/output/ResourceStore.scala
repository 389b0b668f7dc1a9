// Stand-in for the resource store of the io.quadelia.resource library, which no registry serves:
// only the members that this project calls, written from its callers.
package io.quadelia.resource.output

import io.lemonlabs.uri.Urn
import io.quadelia.arangodb.ArangoDatabase
import io.quadelia.resource.model.*
import io.quadelia.resource.output.adapter.ArangoResourceStore
import zio.*
import zio.stream.ZStream

trait ResourceStore:

  /**
   * Fails with NotFoundError when nothing is stored under the urn.
   */
  def fetchOne(urn: Urn): IO[ResourceError, Resource]

  /**
   * Replaces what is stored under the resource's urn and returns the stored resource.
   */
  def save(resource: Resource): IO[ResourceError, Resource]

  /**
   * Removes the resource and its links; fails with NotFoundError when nothing is stored.
   */
  def delete(urn: Urn): IO[ResourceError, Unit]

  /**
   * Records the link once, however often it is made.
   */
  def link(fromUrn: Urn, relType: String, toUrn: Urn): IO[ResourceError, Unit]

  /**
   * The stored resources that fromUrn links to under relType.
   */
  def fetchRel(fromUrn: Urn, relType: String): ZStream[Any, ResourceError, Resource]

object ResourceStore:

  extension [R](effect: IO[ResourceError, Resource.Of[R]])
    def body: IO[ResourceError, R] = effect.flatMap(_.body)

    /**
     * Recovers from NotFoundError alone; any other error passes through.
     */
    def ifNotFound(f: ResourceError.NotFoundError => IO[ResourceError, Resource.Of[R]]): IO[ResourceError, Resource.Of[R]] =
      effect.catchSome { case e: ResourceError.NotFoundError => f(e) }

  /**
   * The same store as ArangoResourceStore, over a fresh database of its own.
   */
  val inMemory: ULayer[ResourceStore] =
    ZLayer(ArangoDatabase.make("inMemory").map(ArangoResourceStore(_, ResourceModel("inMemory", Map.empty))))
