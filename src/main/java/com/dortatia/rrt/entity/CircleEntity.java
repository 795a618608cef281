/*
 * Plain data holder for one post-like record with top-level fields, an author of the inner type
 * user, a list of tags, and a list of Comm comments, each comment carrying its own Cuser author.
 * Every accessor only reads or writes its field with no checks or conversion. Unset int fields
 * read 0 and unset references read null.
 */
package com.dortatia.rrt.entity;

import java.util.List;

public class CircleEntity {

	/**
	 * Because ints default to 0, a value that was never set cannot be told apart from a real 0.
	 */
	private int id;
	private int mtype;
	private String album;
	private int scope;
	private int top_gendercode;
	private String top_name;
	private String top_photourl;
	private String top_scname;
	private int top_userid;
	private int state;
	private int cc;
	private int pc;
	private int pid;
	private String t;
	private String ut;
	/**
	 * The field's type is the inner class user, spelled in lower case, so the field, its getter
	 * and its setter all share that name.
	 */
	private user user;
	private String c;
	/**
	 * tags and comm stay null until set, so code that iterates them must handle null as well as an
	 * empty list.
	 */
	private List<String> tags;
	private List<Comm> comm;
	/**
	 * media is kept as a raw string and is not parsed here.
	 */
	private String media;

	public int getTop_gendercode() {
		return top_gendercode;
	}

	public void setTop_gendercode(int top_gendercode) {
		this.top_gendercode = top_gendercode;
	}

	public String getTop_photourl() {
		return top_photourl;
	}

	public void setTop_photourl(String top_photourl) {
		this.top_photourl = top_photourl;
	}

	public String getTop_name() {
		return top_name;
	}

	public void setTop_name(String top_name) {
		this.top_name = top_name;
	}

	public String getTop_scname() {
		return top_scname;
	}

	public void setTop_scname(String top_scname) {
		this.top_scname = top_scname;
	}

	public int getTop_userid() {
		return top_userid;
	}

	public void setTop_userid(int top_userid) {
		this.top_userid = top_userid;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getC() {
		return c;
	}

	public void setMtype(int mtype) {
		this.mtype = mtype;
	}

	public int getMtype() {
		return mtype;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getScope() {
		return scope;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void setCc(int cc) {
		this.cc = cc;
	}

	public int getCc() {
		return cc;
	}

	public void setPc(int pc) {
		this.pc = pc;
	}

	public int getPc() {
		return pc;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getPid() {
		return pid;
	}

	public void setUt(String ut) {
		this.ut = ut;
	}

	public String getUt() {
		return ut;
	}

	public void setUser(user user) {
		this.user = user;
	}

	public user getUser() {
		return user;
	}

	public void setComm(List<Comm> comm) {
		this.comm = comm;
	}

	public List<Comm> getComm() {
		return comm;
	}

	/**
	 * user is a non-static inner class, so each instance needs an enclosing CircleEntity to be
	 * created. Comm and Cuser are static nested classes and can be created on their own.
	 */
	public class user {

		private int gender;
		private String avatar;
		private int id;
		private String name;
		private String rname;

		public void setGender(int gender) {
			this.gender = gender;
		}

		public int getGender() {
			return gender;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setRname(String rname) {
			this.rname = rname;
		}

		public String getRname() {
			return rname;
		}
	}

	/**
	 * Each comment keeps its author, time string, text and id. The text field c has the same name
	 * as the post's c but is a separate field.
	 */
	public static class Comm {

		private Cuser cuser;
		/**
		 * ctime is kept as the raw string, with no parsing into a date.
		 */
		private String ctime;
		private String c;
		private int cid;

		public void setCuser(Cuser cuser) {
			this.cuser = cuser;
		}

		public Cuser getCuser() {
			return cuser;
		}

		public void setCtime(String ctime) {
			this.ctime = ctime;
		}

		public String getCtime() {
			return ctime;
		}

		public void setC(String c) {
			this.c = c;
		}

		public String getC() {
			return c;
		}

		public void setCid(int cid) {
			this.cid = cid;
		}

		public int getCid() {
			return cid;
		}

		/**
		 * Cuser has the same five fields as user but is a separate static class, so the two types
		 * are not interchangeable.
		 */
		public static class Cuser {

			private int gender;
			private String avatar;
			private int id;
			private String name;
			private String rname;

			public void setGender(int gender) {
				this.gender = gender;
			}

			public int getGender() {
				return gender;
			}

			public String getAvatar() {
				return avatar;
			}

			public void setAvatar(String avatar) {
				this.avatar = avatar;
			}

			public void setId(int id) {
				this.id = id;
			}

			public int getId() {
				return id;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getName() {
				return name;
			}

			public void setRname(String rname) {
				this.rname = rname;
			}

			public String getRname() {
				return rname;
			}
		}
	}
}
