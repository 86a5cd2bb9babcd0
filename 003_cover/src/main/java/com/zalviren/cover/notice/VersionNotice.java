/*
 * A version notice that Jackson reads from JSON, skipping unknown properties and parsing both
 * dates with a minute-precision pattern that includes a zone. Equality and hashing cover all seven
 * fields and treat two nulls as equal, so the two methods stay consistent.
 */
package com.zalviren.cover.notice;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Notice on a version to display to user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionNotice implements Serializable {
  /** serialVersionUID: {@value} */
  private static final long serialVersionUID = -8665398431197961263L;
  /** Edition the notice applies to. */
  @JsonProperty("edition")
  public String Edition;
  /** Date and time expiry of the notice. */
  @JsonProperty("expires")
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm zzz")
  public Date Expiration;
  /** Link to additional details. */
  @JsonProperty("link")
  public String Link;
  /** The message to display to users. */
  @JsonProperty("message")
  public String Message;
  /** Date and time from which notice applies. */
  @JsonProperty("timestamp")
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm zzz")
  public Date Timestamp;
  /** Title for the notice. */
  @JsonProperty("title")
  public String Title;
  /** Product version applicable to the notice. */
  @JsonProperty("version")
  public String Version;
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison rather than instanceof, so a subclass instance never equals a plain
    // VersionNotice.
    if (getClass() != obj.getClass())
      return false;
    VersionNotice other = (VersionNotice) obj;
    // Each field passes when both sides are null or both are equal; a null on only one side fails.
    if (Edition == null) {
      if (other.Edition != null)
        return false;
    } else if (!Edition.equals(other.Edition))
      return false;
    // Date.equals compares instants, so two texts naming the same moment in different zones
    // compare equal.
    if (Expiration == null) {
      if (other.Expiration != null)
        return false;
    } else if (!Expiration.equals(other.Expiration))
      return false;
    if (Link == null) {
      if (other.Link != null)
        return false;
    } else if (!Link.equals(other.Link))
      return false;
    if (Message == null) {
      if (other.Message != null)
        return false;
    } else if (!Message.equals(other.Message))
      return false;
    if (Timestamp == null) {
      if (other.Timestamp != null)
        return false;
    } else if (!Timestamp.equals(other.Timestamp))
      return false;
    if (Title == null) {
      if (other.Title != null)
        return false;
    } else if (!Title.equals(other.Title))
      return false;
    if (Version == null) {
      if (other.Version != null)
        return false;
    } else if (!Version.equals(other.Version))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Each field folds in as result = 31 * result + fieldHash, with null giving 0. With all seven
    // fields null, the steps are 1, 31, 961, 29791, 923521, 28629151, 887503681, then 27512614111,
    // which overflows int to 1742810335.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((Edition == null) ? 0 : Edition.hashCode());
    result = prime * result + ((Expiration == null) ? 0 : Expiration.hashCode());
    result = prime * result + ((Link == null) ? 0 : Link.hashCode());
    result = prime * result + ((Message == null) ? 0 : Message.hashCode());
    result = prime * result + ((Timestamp == null) ? 0 : Timestamp.hashCode());
    result = prime * result + ((Title == null) ? 0 : Title.hashCode());
    result = prime * result + ((Version == null) ? 0 : Version.hashCode());
    return result;
  }
}
