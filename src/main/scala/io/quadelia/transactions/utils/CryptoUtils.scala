/*
 * Encrypts strings with AES-GCM under one 256-bit key. The key is derived once per instance by
 * PBKDF2 from the password. Each encrypt call draws a fresh IV from the instance's SecureRandom.
 * The default layer takes the password from CryptoConfig and builds the instance inside
 * ZIO.attempt, so a construction failure becomes the layer's error.
 */
package io.quadelia.transactions.utils

import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.{GCMParameterSpec, PBEKeySpec, SecretKeySpec}

import zio.{ZIO, ZLayer}

class CryptoUtils(password: String):

  /**
   * The salt and iteration count are fixed, so two instances built with the same password derive
   * the same key.
   */
  private val key = SecretKeySpec(
    SecretKeyFactory
      .getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(PBEKeySpec(password.toCharArray, CryptoUtils.Salt, 65536, 256))
      .getEncoded,
    "AES"
  )

  private val random = SecureRandom()

  /**
   * AES-GCM with a fresh IV each call; the result is the IV followed by the ciphertext, in Base64.
   */
  def encrypt(plainText: String): String =
    val iv = new Array[Byte](CryptoUtils.IvLength)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
    // Bytes before Base64 are 12 IV bytes, then the UTF-8 text, then the 16-byte GCM tag. For
    // example, "abc" gives 31 bytes, which Base64 turns into 44 characters.
    Base64.getEncoder.encodeToString(iv ++ cipher.doFinal(plainText.getBytes(UTF_8)))

object CryptoUtils:
  val IvLength = 12

  val Salt: Array[Byte] = "io.quadelia.transactions".getBytes(UTF_8)

  val default: ZLayer[Any, Throwable, CryptoUtils] =
    CryptoConfig.default >>> ZLayer(CryptoConfig.password.flatMap(password => ZIO.attempt(CryptoUtils(password))))
