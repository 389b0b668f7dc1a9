/*
 * Models a crawler's lifecycle as a small state machine that changes only through handleCommand,
 * using timestamps supplied by the caller on each command; the status derives a JSON codec.
 */
package io.quadelia.transactions.model

import io.quadelia.transactions.model.CrawlerCommand.Start
import io.quadelia.transactions.model.CrawlerCommand.Stop
import zio.json.JsonCodec

enum CrawlerStatus derives JsonCodec:
  case Idle
  case Running(startedAt: Long, lastUpdateAt: Long)
  case Stopped(stoppedAt: Long)

  /**
   * Start from Idle or Stopped gives Running with both times set, so Start(100) yields
   * Running(100, 100); Stop only leaves Running, and any other pair returns the status unchanged.
   */
  def handleCommand(command: CrawlerCommand): CrawlerStatus = this match
    case CrawlerStatus.Idle =>
      command match
        case Start(currentTime) => CrawlerStatus.Running(currentTime, currentTime)
        case Stop(_)            => this
    case _: CrawlerStatus.Running =>
      command match
        case Stop(currentTime) => CrawlerStatus.Stopped(currentTime)
        case _                 => this
    case _: CrawlerStatus.Stopped =>
      command match
        case Start(currentTime) => CrawlerStatus.Running(currentTime, currentTime)
        case _                  => this

enum CrawlerCommand:
  case Start(currentTime: Long)
  case Stop(currentTime: Long)
