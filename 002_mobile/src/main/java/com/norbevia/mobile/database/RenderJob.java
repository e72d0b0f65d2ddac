package com.norbevia.mobile.database;

import com.norbevia.mobile.model.data.User;

import java.util.Date;

/**
 * The job keeps the submitted Date and the owner as given; it does not copy them.
 */
public class RenderJob {

  /**
   * The job's id
   */
  private long id;

  /**
   * The time of this job's creation
   */
  private Date submitted;

  /**
   * The user that queued up the job.
   */
  private User owner;

  /**
   * The dispatcher job id of this job
   */
  private String sourcePath;

  /**
   * Constructor
   *
   * @param id         the job's id
   * @param submitted  the time that the job was submitted
   * @param owner      the user who started the job
   * @param sourcePath the dispatcher job id
   */
  public RenderJob(long id, Date submitted, User owner, String sourcePath) {
    this.id = id;
    this.submitted = submitted;
    this.owner = owner;
    this.sourcePath = sourcePath;
  }

  public long getId() {
    return this.id;
  }

  public User getOwner() {
    return this.owner;
  }

  /**
   * Despite its name, this field holds the dispatcher job id, as the constructor documents.
   */
  public String getSourcePath() {
    return this.sourcePath;
  }

  public Date getSubmitted() {
    return this.submitted;
  }
}
