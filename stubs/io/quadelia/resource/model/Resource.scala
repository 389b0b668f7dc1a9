// Stand-in for the resource model of the io.quadelia.resource library, which no registry serves:
// only the members that this project calls, written from its callers.
package io.quadelia.resource.model

import io.lemonlabs.uri.Urn
import zio.*
import zio.stream.ZStream

/**
 * A stored resource: its urn, its body as bytes, an etag of the stored body and its links by
 * relation type.
 */
case class Resource(
    urn: Urn,
    body: ZStream[Any, ResourceError, Byte],
    etag: Option[String],
    links: Map[String, Set[Urn]]
)

object Resource:

  def fromJsonStream(urn: Urn, body: ZStream[Any, ResourceError, Byte]): Resource =
    Resource(urn, body, None, Map.empty)

  /**
   * A resource whose body is already typed.
   */
  case class Of[R](urn: Urn, body: IO[ResourceError, R], etag: Option[String], links: Map[String, Set[Urn]])

  trait Addressable[R]:
    def resourceNid: String
    def resourceNss(r: R): String

    extension (r: R)
      def urn: Urn = Urn(resourceNid, resourceNss(r))
      def asResource: Of[R] = Of(r.urn, ZIO.succeed(r), None, Map.empty)

enum ResourceError extends Throwable:
  case NotFoundError(urn: Urn)
  case SerializationError(message: String, cause: Option[Throwable])

  override def getMessage: String = this match
    case NotFoundError(urn)                 => s"NotFoundError(urn: $urn)"
    case SerializationError(message, cause) =>
      s"SerializationError(message: $message${cause.fold("")(c => s", cause: ${c.getMessage}")})"

case class CollectionModel(collectionName: String, collectionType: String, indexes: List[String])

/**
 * A database name and its collections by name.
 */
case class ResourceModel(name: String, collections: Map[String, CollectionModel])
