/*
 * Pairs a user with their crawler details, encoded to and decoded from JSON by a derived codec
 * keyed on the field names.
 */
package io.quadelia.transactions.model

import zio.json.*

case class UserAccount(user: User, crawlers: List[CrawlerDetails]) derives JsonCodec
