/*
 * Drives the HTTP app end to end with in-process requests and RS256 tokens signed by a key pair
 * made for the spec, whose public half goes into RestApiConfig. Each helper builds on the one
 * before it. token signs a JWT for a subject, send runs a request, call adds the bearer header,
 * and states reduces the GET /crawlers listing to each network's state. Each test uses its own
 * user subject, so crawlers configured in one test don't show in another.
 */
package io.quadelia.transactions

import zio.*
import zio.http.*
import zio.json.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec
import pdi.jwt.{JwtAlgorithm, JwtClaim, JwtZIOJson}

import java.security.KeyPairGenerator
import java.util.Base64

import io.quadelia.transactions.domain.TransactionsCrawlerLogic
import io.quadelia.transactions.input.adapters.RestApiConfig
import io.quadelia.transactions.model.*
import io.quadelia.transactions.output.CrawlersStore
import io.quadelia.transactions.output.adapters.{ZioResourceAccountsStore, ZioResourceCrawlersStore}

class TransactionsCrawlerApiSpec extends JUnitRunnableSpec:

  val EtherscanConfig = """{"Etherscan":{"apiKey":"plain-api-key"}}"""

  /**
   * getEncoded on the RSA public key gives X.509 bytes, and their Base64 is the form
   * RestApiConfig's jwtPublicKey holds; tokens are signed with the private half.
   */
  val keys      = KeyPairGenerator.getInstance("RSA").generateKeyPair()
  val publicKey = Base64.getEncoder.encodeToString(keys.getPublic.getEncoded)

  def token(sub: String): UIO[String] =
    ZIO.succeed(JwtZIOJson.encode(JwtClaim(subject = Some(sub)), keys.getPrivate, JwtAlgorithm.RS256))

  /**
   * The app fails with an optional response. A failure carrying Some(response) is turned back into
   * that response so tests can check its status, and any other failure stays a failure.
   */
  def send(request: Request) =
    Main.transactionsCrawlerApp.runZIO(request).catchSome { case Some(response) => ZIO.succeed(response) }

  def call(method: Method, path: String, sub: String, body: String = "") =
    token(sub).flatMap: jwt =>
      send(Request.default(method, URL(Path.decode(path)), Body.fromString(body)).addHeader("Authorization", s"Bearer $jwt"))

  /**
   * The decoded listing is an Either, so tests compare it with Right or call toOption.get, which
   * throws if the body doesn't decode.
   */
  def states(sub: String) =
    call(Method.GET, "/crawlers", sub).flatMap(_.body.asString).map(_.fromJson[Map[String, CrawlerDetails]])
      .map(_.map(_.view.mapValues(_.state).toMap))

  def spec = suite("TransactionsCrawlerApi")(
    test("authentication: a missing, foreign or key-as-secret token is refused, a cookie and a wallet subject are taken") {
      for
        none     <- send(Request.get(URL(Root / "crawlers")))
        foreign   = JwtZIOJson.encode(JwtClaim(subject = Some("urn:user:a")), "another key", JwtAlgorithm.HS256)
        wrongKey <- send(Request.get(URL(Root / "crawlers")).addHeader("Authorization", s"Bearer $foreign"))
        // Signs with HS256 using the public key text as the HMAC secret, and the server must
        // refuse it just like a token signed with an unrelated secret.
        forged    = JwtZIOJson.encode(JwtClaim(subject = Some("urn:user:a")), publicKey, JwtAlgorithm.HS256)
        asSecret <- send(Request.get(URL(Root / "crawlers")).addHeader("Authorization", s"Bearer $forged"))
        jwt      <- token("urn:wallet:a")
        // The token is sent in an AuthorizationToken cookie instead of the Authorization header,
        // and the server must still accept it.
        cookie   <- send(Request.get(URL(Root / "crawlers")).addHeader("Cookie", s"AuthorizationToken=$jwt"))
        _        <- call(Method.POST, "/crawlers", "urn:user:a", EtherscanConfig)
        // The crawler was configured as urn:user:a and is listed as urn:wallet:a. It shows as
        // configured because a wallet urn resolves to the user urn with the same name.
        wallet   <- states("urn:wallet:a")
      yield assertTrue(
        none.status == Status.Unauthorized,
        wrongKey.status == Status.Unauthorized,
        asSecret.status == Status.Unauthorized,
        cookie.status == Status.Ok,
        wallet.toOption.get("eth") == CrawlerState.Configured
      )
    },
    test("list crawlers: a new user sees every network not configured") {
      // Every network in Networks.All is expected, keyed by its id string.
      for crawlers <- states("urn:user:new")
      yield assertTrue(
        crawlers == Right(Networks.All.map(_.id.unwrap -> CrawlerState.NotConfigured).toMap)
      )
    },
    test("configure: an Etherscan config is created and stored with its secret encrypted") {
      for
        created <- call(Method.POST, "/crawlers", "urn:user:b", EtherscanConfig)
        body    <- created.body.asString
        listed  <- states("urn:user:b")
        // Reads the store directly for urn:user:b. The stored Etherscan apiKey must differ from
        // the posted plain-api-key, which shows it was encrypted before saving.
        stored  <- CrawlersStore.getUserCrawlers.provideSomeLayer[CrawlersStore](
                     ZLayer.succeed(User(UserUrn.fromStringUnsafe("urn:user:b")))
                   )
        // An unknown config variant is expected to be rejected with 400.
        invalid <- call(Method.POST, "/crawlers", "urn:user:b", """{"Unknown":{}}""")
      yield assertTrue(
        created.status == Status.Created,
        created.rawHeader("location").contains("/crawlers/eth"),
        body.fromJson[CrawlerDetails].map(_.state) == Right(CrawlerState.Configured),
        listed.toOption.get("eth") == CrawlerState.Configured,
        stored(NetworkId.EthereumNetworkId) match
          case CrawlerConfig.Etherscan(apiKey) => apiKey != "plain-api-key"
          case _                               => false,
        invalid.status == Status.BadRequest
      )
    },
    test("reset: a configured crawler is reset, an unsupported network is refused") {
      for
        _           <- call(Method.POST, "/crawlers", "urn:user:c", EtherscanConfig)
        reset       <- call(Method.DELETE, "/crawlers/eth", "urn:user:c")
        body        <- reset.body.asString
        listed      <- states("urn:user:c")
        // polygon is not a supported network id, the same case NetworkId refuses in the model
        // rules, so the call is expected to return 400.
        unsupported <- call(Method.DELETE, "/crawlers/polygon", "urn:user:c")
      yield assertTrue(
        reset.status == Status.Ok,
        body.fromJson[CrawlerDetails].map(_.state) == Right(CrawlerState.NotConfigured),
        listed.toOption.get("eth") == CrawlerState.NotConfigured,
        unsupported.status == Status.BadRequest
      )
    }
  ).provideLayer(
    ZLayer.succeed(RestApiConfig("localhost", 8080, publicKey)) ++ ZioResourceAccountsStore.inMemory ++
      (ZioResourceCrawlersStore.inMemory >+> TransactionsCrawlerLogic.default)
  )
