/*
 * Checks model rules on plain values with no layers. It covers parsing network ids, resolving urns
 * to users, the JSON form of CrawlerState and the transitions of CrawlerStatus.handleCommand.
 */
package io.quadelia.transactions.model

import io.lemonlabs.uri.Urn
import zio.json.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class ModelRulesSpec extends JUnitRunnableSpec:

  def spec = suite("model rules")(
    test("NetworkId accepts a supported id and refuses another") {
      assertTrue(
        NetworkId("eth").map(_.unwrap) == Right("eth"),
        NetworkId("polygon") == Left(TransactionCrawlerError.NetworkNotSupported("polygon"))
      )
    },
    test("urns: wallet and user urns are the user; another nid or a malformed urn fails to decode") {
      // Both wallet and user urns resolve to urn:user with the same name, and any other nid fails.
      // JSON decoding of User follows the same rule, and AssetUrn rejects a user urn.
      assertTrue(
        UserUrn.fromUrn(Urn.parse("urn:wallet:x")).map(_.unwrap) == Right(Urn.parse("urn:user:x")),
        UserUrn.fromUrn(Urn.parse("urn:user:x")).map(_.unwrap) == Right(Urn.parse("urn:user:x")),
        UserUrn.fromUrn(Urn.parse("urn:crawler:x")).isLeft,
        """{"userUrn":"urn:crawler:x"}""".fromJson[User].isLeft,
        """{"userUrn":"not an urn"}""".fromJson[User].isLeft,
        "\"urn:user:x\"".fromJson[AssetUrn].isLeft
      )
    },
    test("CrawlerState is written as configured or notConfigured, and anything but configured reads as not") {
      // Decoding is lenient: any string except "configured" reads as NotConfigured instead of
      // failing.
      assertTrue(
        CrawlerState.Configured.toJson == "\"configured\"",
        (CrawlerState.NotConfigured: CrawlerState).toJson == "\"notConfigured\"",
        "\"configured\"".fromJson[CrawlerState] == Right(CrawlerState.Configured),
        "\"other\"".fromJson[CrawlerState] == Right(CrawlerState.NotConfigured)
      )
    },
    test("CrawlerStatus.handleCommand moves between Idle, Running and Stopped") {
      import CrawlerCommand.*
      // Start(1) on Idle gives Running(1, 1), and Start on a running crawler leaves it unchanged.
      // Stop(2) then gives Stopped(2), and Start(3) from there gives Running(3, 3). Stop leaves
      // Idle as it is and keeps the earlier Stopped(2).
      val running = CrawlerStatus.Running(1, 1)
      assertTrue(
        CrawlerStatus.Idle.handleCommand(Start(1)) == running,
        CrawlerStatus.Idle.handleCommand(Stop(2)) == CrawlerStatus.Idle,
        running.handleCommand(Start(2)) == running,
        running.handleCommand(Stop(2)) == CrawlerStatus.Stopped(2),
        CrawlerStatus.Stopped(2).handleCommand(Start(3)) == CrawlerStatus.Running(3, 3),
        CrawlerStatus.Stopped(2).handleCommand(Stop(3)) == CrawlerStatus.Stopped(2)
      )
    }
  )
