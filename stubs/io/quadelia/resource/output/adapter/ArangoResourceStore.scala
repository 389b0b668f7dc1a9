// Stand-in for the ArangoDB resource store of the io.quadelia.resource library, which no registry
// serves: written from this project's callers, over the in-process database of the arangodb stand-in.
package io.quadelia.resource.output.adapter

import io.lemonlabs.uri.Urn
import io.quadelia.arangodb.{ArangoClient, ArangoDatabase}
import io.quadelia.resource.model.*
import io.quadelia.resource.output.ResourceStore
import zio.*
import zio.json.{JsonDecoder, JsonEncoder}
import zio.stream.ZStream

/**
 * Documents are kept by their urn's string, and links as (from, relType, to) edges.
 */
class ArangoResourceStore(db: ArangoDatabase, resourceModel: ResourceModel) extends ResourceStore:

  private def stored(urn: Urn, state: ArangoDatabase.State): IO[ResourceError, Resource] =
    ZIO
      .fromOption(state.documents.get(urn.toString))
      .orElseFail(ResourceError.NotFoundError(urn))
      .map: bytes =>
        val links = state.edges.collect { case (from, relType, to) if from == urn.toString => relType -> Urn.parse(to) }
        Resource(urn, ZStream.fromChunk(bytes), Some(bytes.hashCode.toHexString), links.groupMap(_._1)(_._2))

  def fetchOne(urn: Urn): IO[ResourceError, Resource] =
    db.state.get.flatMap(stored(urn, _))

  def save(resource: Resource): IO[ResourceError, Resource] =
    resource.body.runCollect.flatMap: bytes =>
      db.state
        .updateAndGet(state => state.copy(documents = state.documents.updated(resource.urn.toString, bytes)))
        .flatMap(stored(resource.urn, _))

  def delete(urn: Urn): IO[ResourceError, Unit] =
    val id = urn.toString
    db.state
      .modify: state =>
        if state.documents.contains(id) then
          val edges = state.edges.filterNot((from, _, to) => from == id || to == id)
          (true, ArangoDatabase.State(state.documents - id, edges))
        else (false, state)
      .flatMap(deleted => ZIO.unless(deleted)(ZIO.fail(ResourceError.NotFoundError(urn))).unit)

  def link(fromUrn: Urn, relType: String, toUrn: Urn): IO[ResourceError, Unit] =
    db.state.update(state => state.copy(edges = state.edges + ((fromUrn.toString, relType, toUrn.toString))))

  def fetchRel(fromUrn: Urn, relType: String): ZStream[Any, ResourceError, Resource] =
    ZStream
      .fromZIO(db.state.get)
      .flatMap: state =>
        val targets = state.edges.toList.collect { case (from, `relType`, to) if from == fromUrn.toString => Urn.parse(to) }
        ZStream.fromIterable(targets).mapZIO(stored(_, state))

object ArangoResourceStore:

  /**
   * Opens the model's database, creating it when the server has none of that name.
   */
  def initDb(client: ArangoClient[JsonEncoder, JsonDecoder], resourceModel: ResourceModel): Task[ArangoDatabase] =
    client.database(resourceModel.name)
