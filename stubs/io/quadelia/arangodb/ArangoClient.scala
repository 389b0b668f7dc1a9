// Stand-in for the io.quadelia.arangodb client library and the ArangoDB server, which can't be had
// here: databases live in this process's memory; nothing reaches a server or reads settings.
package io.quadelia.arangodb

import zio.*

/**
 * Encoder and Decoder name the JSON codecs that the real client works with.
 */
trait ArangoClient[Encoder[_], Decoder[_]]:
  def database(name: String): UIO[ArangoDatabase]

/**
 * One database: documents by id and (from, relType, to) edges, changed atomically together.
 */
case class ArangoDatabase(name: String, state: Ref[ArangoDatabase.State])

object ArangoDatabase:
  case class State(documents: Map[String, Chunk[Byte]], edges: Set[(String, String, String)])

  def make(name: String): UIO[ArangoDatabase] =
    Ref.make(State(Map.empty, Set.empty)).map(ArangoDatabase(name, _))

/**
 * The stand-in server needs no settings.
 */
case class ArangoConfiguration()

object ArangoConfiguration:
  val default: ULayer[ArangoConfiguration] = ZLayer.succeed(ArangoConfiguration())
