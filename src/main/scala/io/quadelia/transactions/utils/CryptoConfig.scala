package io.quadelia.transactions.utils

import zio.ZIO
import zio.Layer
import zio.config.ConfigDescriptor
import zio.config.ReadError
import zio.config.magnolia.descriptor
import zio.config.typesafe.TypesafeConfig
import zio.config.getConfig

case class CryptoConfig(
    password: String
)

object CryptoConfig:
  val DefaultPath = "crypto"

  val cryptoConfigDescriptor = descriptor[CryptoConfig].mapKey(zio.config.toKebabCase)

  def fromPath(path: String): Layer[ReadError[String], CryptoConfig] =
    // Reads classpath resources, so with the default path the value comes from key
    // crypto.password; a missing key fails the layer with ReadError.
    TypesafeConfig.fromResourcePath(ConfigDescriptor.nested(path)(cryptoConfigDescriptor))

  val default: Layer[ReadError[String], CryptoConfig] = fromPath(DefaultPath)

  /**
   * Cannot fail, because reading already happened when the CryptoConfig layer was built.
   */
  def password: ZIO[CryptoConfig, Nothing, String] =
    for
      cryptoConfig <- getConfig[CryptoConfig]
    yield cryptoConfig.password
