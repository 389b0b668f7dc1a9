package io.quadelia.transactions.utils

import zio.ZIO
import zio.Layer
import zio.ZLayer
import zio.Config
import zio.config.*
import zio.config.magnolia.deriveConfig
import zio.config.typesafe.TypesafeConfigProvider

case class CryptoConfig(
    password: String
)

object CryptoConfig:
  val DefaultPath = "crypto"

  val cryptoConfigDescriptor = deriveConfig[CryptoConfig].mapKey(zio.config.toKebabCase)

  def fromPath(path: String): Layer[Config.Error, CryptoConfig] =
    // Reads classpath resources, so with the default path the value comes from key
    // crypto.password; a missing key fails the layer with Config.Error.
    ZLayer(TypesafeConfigProvider.fromResourcePath().load(cryptoConfigDescriptor.nested(path)))

  val default: Layer[Config.Error, CryptoConfig] = fromPath(DefaultPath)

  /**
   * Cannot fail, because reading already happened when the CryptoConfig layer was built.
   */
  def password: ZIO[CryptoConfig, Nothing, String] =
    for
      cryptoConfig <- ZIO.service[CryptoConfig]
    yield cryptoConfig.password
