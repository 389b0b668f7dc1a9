package io.quadelia.transactions.input.adapters

import zio.ZIO
import zio.Layer
import zio.ZLayer
import zio.Config
import zio.config.*
import zio.config.magnolia.deriveConfig
import zio.config.typesafe.TypesafeConfigProvider

/**
 * jwtPublicKey is the public key (PEM or Base64 X.509) that verifies the bearer tokens' RSA,
 * ECDSA or EdDSA signatures.
 */
case class RestApiConfig(
    host: String,
    port: Int,
    jwtPublicKey: String
)

object RestApiConfig:
  val DefaultPath = "rest-api"

  val restApiConfigDescriptor = deriveConfig[RestApiConfig].mapKey(zio.config.toKebabCase)

  val default: Layer[Config.Error, RestApiConfig] =
    ZLayer(TypesafeConfigProvider.fromResourcePath().load(restApiConfigDescriptor.nested(DefaultPath)))

  def jwtPublicKey: ZIO[RestApiConfig, Nothing, String] =
    for
      restApiConfig <- ZIO.service[RestApiConfig]
    yield restApiConfig.jwtPublicKey
