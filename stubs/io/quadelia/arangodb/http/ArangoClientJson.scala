// Stand-in for the HTTP client of the io.quadelia.arangodb library: instead of an ArangoDB server it
// opens databases of one in-process server, shared by every client in this process.
package io.quadelia.arangodb.http

import io.quadelia.arangodb.{ArangoClient, ArangoConfiguration, ArangoDatabase}
import zio.*
import zio.http.Client
import zio.json.{JsonDecoder, JsonEncoder}

object ArangoClientJson:

  private val server: Ref.Synchronized[Map[String, ArangoDatabase]] =
    Unsafe.unsafe(implicit unsafe => Ref.Synchronized.unsafe.make(Map.empty))

  val live: URLayer[ArangoConfiguration & Client, ArangoClient[JsonEncoder, JsonDecoder]] =
    ZLayer.succeed:
      new ArangoClient[JsonEncoder, JsonDecoder]:
        def database(name: String): UIO[ArangoDatabase] =
          server.modifyZIO: databases =>
            databases.get(name) match
              case Some(db) => ZIO.succeed((db, databases))
              case None     => ArangoDatabase.make(name).map(db => (db, databases.updated(name, db)))
