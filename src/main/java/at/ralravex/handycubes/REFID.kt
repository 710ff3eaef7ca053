package at.ralravex.handycubes

class REFID(val refID: Long, val ProjectRefID: Long)
